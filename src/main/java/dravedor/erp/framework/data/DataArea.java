/*
 * Represents one data area: its name, a configuration built from its XML file, a management status
 * read from that configuration, a running status that starts as Uninitialized, and three access
 * URLs. Setters are package-private, so only code in this package changes a data area's state.
 * Changing the management status updates the in-memory configuration section and, if the stored
 * text differs, rewrites the XML file under the container directory.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;

public class DataArea {
	private String name;
	private DataAreaMgtStatus mgtStatus;
	private DataAreaRunningStatus runningStatus;
	private String serviceURL;
	private String messageURL;
	private String resourceURL;
	private Configuration configuration;
	
	public DataArea(String name, File configFile) {
		this.name = name;
		
		configuration = ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(configFile);
		// Enum valueOf needs the property text to match a constant name exactly; any other value
		// throws IllegalArgumentException, and a missing property (null) throws
		// NullPointerException.
		mgtStatus = DataAreaMgtStatus.valueOf(configuration.getSection("general-configuration").getProperty("dravedor.framework.data.data_area_status"));
		runningStatus = DataAreaRunningStatus.Uninitialized;
	}
	
	public Configuration getConfiguration() {
		return this.configuration;
	}
	
	public String getLabel() {
		return configuration.getSection("general-configuration").getProperty("dravedor.framework.data.data_area_label");
	}
	
	public String getName(){
		return this.name;
	}
	
	public DataAreaMgtStatus getMgtStatus(){
		return this.mgtStatus;
	}
	
	void setMgtStatus(DataAreaMgtStatus status){
		DataAreaMgtStatus originalStatus = mgtStatus;
		DataAreaMgtStatus targetStatus = status;
		
		this.mgtStatus = targetStatus;
		// Enum constants are compared by identity, so persisting happens only on a real change;
		// setting the same status again touches neither the configuration nor the file.
		if(originalStatus!=targetStatus){
			saveMgtStatus(status);
		}
	}
	
	public DataAreaRunningStatus getRunningStatus(){
		return this.runningStatus;
	}
	
	void setRunningStatus(DataAreaRunningStatus status){
		// Only the constructor may produce Uninitialized; any other value is accepted with no
		// transition check.
		if(status==DataAreaRunningStatus.Uninitialized){
			throw new ERPException(ERPExceptionType.WARN, "Uninitialized是账套启动阶段的初始状态，不能手动将账套的运行状态设置为Uninitialized！");
		}
		
		this.runningStatus = status;
	}
	
	public String getServiceURL(){
		return this.serviceURL;
	}
	
	void setServiceURL(String serviceURL){
		this.serviceURL = serviceURL;
	}
	
	public String getMessageURL(){
		return this.messageURL;
	}
	
	void setMessageURL(String messageURL){
		this.messageURL = messageURL;
	}
	
	public String getResourceURL(){
		return this.resourceURL;
	}
	
	void setResourceURL(String resourceURL){
		this.resourceURL = resourceURL;
	}
	
	/**
	 * For name "demo" the path becomes {containerDir}/WEB-INF/config/dataArea/dataArea.demo.xml,
	 * the same file-name pattern the manager scans for.
	 */
	private void saveMgtStatus(DataAreaMgtStatus status){
		// 更新缓存中的账套状态
		ConfigurationSection generalSection = configuration.getSection("general-configuration");
		generalSection.setProperty("dravedor.framework.data.data_area_status", status.toString());
		
		// 更新账套配置文件中的账套状态
		String path = new StringBuilder().append(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir())
				.append("/WEB-INF/")
				.append("config/dataArea")
				.append("/dataArea.")
				.append(name)
				.append(".xml").toString();
		Document doc = FileIOXML.loadDocument(path);
		// The XPath is relative to the root element, so the file must hold
		// general-configuration/property with this name attribute; otherwise the result is null
		// and the next line fails.
		Element element = (Element)doc.getRootElement().selectSingleNode("general-configuration/property[@name='dravedor.framework.data.data_area_status']");
		// The file is written only when its stored text differs from the new status.
		if(!element.getText().equals(status.toString())){
			element.setText(status.toString());
			FileIOXML.saveDocument(path, doc);
		}
	}
}
