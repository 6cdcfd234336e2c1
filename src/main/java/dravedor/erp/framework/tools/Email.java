/*
 * Builds and sends one SMTP message with an optional HTML body and one file attachment. Callers
 * fill fields through the setters and one of the setAddress overloads, then call send. Send
 * derives a missing host, authenticates with the sender's credentials, assembles a multipart body
 * and reports success as a boolean.
 */
package dravedor.erp.framework.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * 
 *<p>标题: 发送电子邮件</p>
 *<p>说明: 可实现包含附件的邮件</p>
 *
 */
public class Email {
	//邮箱内容定义

	private String from = "";//发件人
	private String password;//发件人密码
	/**
	 * When non-empty, this single recipient is used and toList is ignored.
	 */
	private String to = "";//收件人
	private List<String> toList = new ArrayList<String>();//收件人
	private List<String> ccList = new ArrayList<String>();//抄送人，一个或多个
	private List<String> bccList = new ArrayList<String>();//密送人，一个或多个
	private String subject = "";//主题
	private String content = "";//内容
	private String nickname = "";//发件人昵称
	private boolean html = false;//是否为html格式的文本
	private String host;//服务器主机
	private String fileName;//附件路径及文件名
	/**
	 * Zero leaves mail.smtp.port unset, so the session's default port applies.
	 */
	private int port = 0;//端口号
	
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public boolean isHtml() {
		return html;
	}
	public void setHtml(boolean html) {
		this.html = html;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}

	public void setAddress(String from, String pwd, String to, String subject,String content,String nick){
		this.from = from;
		this.password = pwd;
		this.to = to;
		this.subject = subject;
		this.content = content;
		this.nickname = nick;		
	}
	
	/**
	 * Leaves the single to field as it was, so a non-empty value from an earlier call still takes
	 * precedence over this list.
	 */
	public void setAddress(String from, String pwd, List<String> toList, String subject,String content,String nick){
		this.from = from;
		this.password = pwd;
		this.toList = toList;
		this.subject = subject;
		this.content = content;
		this.nickname = nick;		
	}
	//设置抄送人
	public void setCCAddress(List<String> toCCList) {
		this.ccList = toCCList;
	}
	//设置密送人
	public void setBCCAddress(List<String> toBCCList) {
		this.bccList = toBCCList;
	}
	//发送邮件
	public boolean send(){
		Properties props = new Properties();		
		//未指定主机时，按发件人邮箱的域名推断
		if(getHost() == null){
			// The text after the first @, prefixed with smtp., becomes the host. A from without @
			// throws ArrayIndexOutOfBoundsException here. That is outside the try block, so it
			// reaches the caller instead of producing false.
			setHost("smtp."+from.split("@")[1]);	
		}
		props.put("mail.smtp.host",host);
		//需要服务器验证
		props.put("mail.smtp.auth","true");
		if(port != 0){
			//设置端口号
			props.put("mail.smtp.port", port);
		}
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// The login name is the part of the sender address before the @.
				return new PasswordAuthentication(from.split("@")[0], password);//认证的用户名和密码
			}
		});
		//获取session属性
		session.getProperties();
		//不输出调试信息
		session.setDebug(false);
		//定义消息实体
		MimeMessage message = new MimeMessage(session);
		try {
			// Encodes the nickname so non-ASCII characters survive in the From header; the field
			// itself is overwritten with the encoded form.
			nickname = MimeUtility.encodeText(nickname);
			//设置发件人
			message.setFrom(new InternetAddress(nickname+"<"+from+">"));
			//设置收件人(可以是多个)
			if(!("").equals(to)){
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(to));	
			}else{
				Address addr[] = new InternetAddress[toList.size()];
				for(int i = 0; i < toList.size(); i++) {
					addr[i] = new InternetAddress(toList.get(i));
				}
				message.addRecipients(Message.RecipientType.TO, addr);
			}
			//设置抄送人(可以是多个)
			if(ccList.size()>0) {
				Address addr[] = new InternetAddress[ccList.size()];
				for(int i = 0; i < ccList.size(); i++) {
					addr[i] = new InternetAddress(ccList.get(i));
				}
				message.addRecipients(Message.RecipientType.CC, addr);
			}
			//设置密送人(可以是多个)
			if(bccList.size()>0) {
				Address addr[] = new InternetAddress[bccList.size()];
				for(int i = 0; i < bccList.size(); i++) {
					addr[i] = new InternetAddress(bccList.get(i));
				}
				message.addRecipients(Message.RecipientType.BCC, addr);
			}
			//设置标题
			message.setSubject(subject);
			//创建multipart，消息
			Multipart multipart = new MimeMultipart();

			BodyPart contentPart = new MimeBodyPart();
			//设置邮件的文本内容
			if(html) {
				// HTML bodies are labelled with the gb2312 charset; plain text goes through
				// setText.
				contentPart.setContent(content, "text/html;charset=gb2312");
			}
			else {
				contentPart.setText(content);
			}

			multipart.addBodyPart(contentPart);

			//添加附件
			if(fileName != null){
				// Only one attachment is possible, since fileName holds a single path.
				multipart.addBodyPart(attachFile(fileName));	
			}

			message.setContent(multipart);//写到消息中
			message.saveChanges();
			//发送消息
			Transport transport=session.getTransport("smtp");
			// Connects with the full sender address as the user, unlike the authenticator, which
			// uses only the part before the @.
			transport.connect(host,from,password);
			transport.sendMessage(message,message.getAllRecipients());

			transport.close();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when any step in the try throws; the stack trace is printed and the caller only
		// sees false.
		return false;
	}
	//添加附件
	private static MimeBodyPart attachFile(String filePath) throws MessagingException {
		//添加附件
		MimeBodyPart attachPart = new MimeBodyPart();

		FileDataSource fds = new FileDataSource(filePath);
		attachPart.setDataHandler(new DataHandler(fds));
		// The attachment's name in the message is the file's own name from the path, without
		// directories.
		attachPart.setFileName(fds.getName());
		return attachPart;	
	}
   
}
