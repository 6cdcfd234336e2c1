/*
 * Wraps an entity XML document parsed with VTD-XML as its own root node, holding the navigator and
 * an XMLModifier bound to it. The parse overloads turn a file, a string or bytes into a node and
 * wrap any failure in ERPException. Callers that navigate take the lock with acquireEntityNav and
 * must release it on the same thread with releaseEntityNav. Edits made through getModifier take
 * effect only after applyModifier reparses the output, rebinds the modifier and marks the entity
 * modified.
 */
package dravedor.erp.framework.vtd;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Title: EntityNode
 * Description: 实体XML解析、修改类
 */
public class EntityNode extends GOTNode {

    /**
     * 实体VTDNav
     */
    private VTDNav nav;
    /**
     * 实体修改对象
     */
    private XMLModifier modifier;
    /**
     * 实体是否修改过
     */
    private boolean modified = false;
    /**
     * 导航线程锁
     */
    private ReentrantLock navLock;

    /**
     * The node is its own entity and points at the document root; binding the modifier here makes
     * edits target this navigator's document.
     */
    public EntityNode(VTDNav entityNav) throws VTDException {
        navLock = new ReentrantLock();
        this.nav = entityNav;
        this.modifier = new XMLModifier();
        modifier.bind(entityNav);
        this.setEntity(this);
        this.setNodeIndex(entityNav.getRootIndex());
    }

    /**
     * 解析
     *
     * @param entityFile 实体文件
     * @return 文件解析后对象
     */
    public static EntityNode parse(File entityFile) {
        try {
            // Reads the whole file into memory, and a read error reports the absolute path.
            return parse(FileUtils.readFileToByteArray(entityFile));
        } catch (IOException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("读取实体XML文件错误：%s", entityFile.getAbsolutePath()), e);
        }
    }

    public static EntityNode parse(String entityXml) {
        // The string is encoded as UTF-8 before it is parsed.
        return parse(entityXml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 解析
     *
     * @param entityBytes 实体文件字节数组
     * @return 文件解析后对象
     */
    public static EntityNode parse(byte[] entityBytes) {
        try {
            VTDNav nav = VTDUtils.parseXML(entityBytes);
            return new EntityNode(nav);
        } catch (VTDException | IOException e) {
            throw new ERPException(ERPExceptionType.ERROR, "解析实体XML错误", e);
        }
    }

    /**
     * 锁定导航
     *
     * @return 实体VTDNav
     */
    public VTDNav acquireEntityNav() {
        // Blocks until the lock is free; because the lock is reentrant, each acquire by a thread
        // needs a matching release.
        return getEntityNav(true);
    }

    /**
     * 获取导航，可选择是否锁定
     *
     * @param lock 是否锁定
     * @return 实体VTDNav
     */
    VTDNav getEntityNav(boolean lock) {
        // With lock false, the shared navigator is returned without waiting for or taking the
        // lock.
        if (lock) {
            navLock.lock();
        }
        return nav;
    }

    /**
     * 释放导航
     */
    public void releaseEntityNav() {
        // A release from a thread that does not hold the lock is ignored instead of throwing
        // IllegalMonitorStateException.
        if (navLock.isHeldByCurrentThread()) {
            navLock.unlock();
        }
    }

    /**
     * 获取实体XML修改器
     *
     * @return XMLModifier 实体XML修改器
     */
    synchronized XMLModifier getModifier() {
        return modifier;
    }

    /**
     * 实体XML修改完成后，应用修改，并重新绑定导航
     *
     * @throws VTDException 实体重新解析错误
     */
    public synchronized void applyModifier() throws VTDException, IOException {
        // Synchronizes on the old navigator object while replacing the field; indices from the old
        // document no longer apply, so the root index is reset, and the modifier is reset before
        // rebinding so applied edits are not replayed.
        synchronized (nav) {
            this.nav = modifier.outputAndReparse();
            this.setNodeIndex(nav.getRootIndex());
            modifier.reset();
            modifier.bind(nav);
            // Once set, the flag is never cleared in this class.
            modified = true;
        }
    }

    /**
     * 实体是否被修改
     *
     * @return 是否被修改
     */
    public boolean hasModify() {
        return modified;
    }

    /**
     * 获取实体类型
     *
     * @return 实体类型
     */
    public EntityType getEntityType() {
        // The node type text must equal an EntityType constant name, otherwise valueOf throws
        // IllegalArgumentException.
        return EntityType.valueOf(this.getNodeType());
    }

    /**
     * 获取子节点
     * @param nodeId 子节点id
     * @return 子节点，未找到时为null
     */
    public GOTNode getChildNode(String nodeId) {
        synchronized (nav) {
            try {
                recoverNode();
                // The XPath searches the whole document for any element whose id attribute equals
                // nodeId; on a match, the new node records the navigator's current index.
                if (!VTDUtils.toXPathElement(nav, String.format("//*[@id='%s']", nodeId))) {
                    return null;
                }
                return new GOTNode(this, nav.getCurrentIndex());
            } catch (NavException | XPathParseException | XPathEvalException e) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("获取实体【id=%s】子节点【id=%s】错误", getId(), nodeId), e);
            }
        }
    }

    /**
     * 克隆对象
     */
    @Override
    public EntityNode clone() {
        try {
            // The clone gets a copied navigator plus its own modifier and lock, and its modified
            // flag starts false.
            return new EntityNode(nav.cloneNav());
        } catch (VTDException e) {
            throw new ERPException("clone GOTEntity Error", e);
        }
    }

    /**
     * 转换为dom4j
     */
    public Element toElement() {
        try {
            // external entities are not resolved
            SAXReader reader = new SAXReader();
            // Both external entity features are switched off before the XML text from asXML is
            // read back in.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return reader.read(new StringReader(this.asXML())).getRootElement();
        } catch (DocumentException | SAXException e) {
            // The error message embeds the whole entity XML.
            throw new ERPException(ERPExceptionType.ERROR, String.format("实体节点转换为Element对象错误：%s", this.asXML()), e);
        }
    }

}
