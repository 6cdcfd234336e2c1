/*
 * Drives a client-side progress dialog by messages to the current user session: each popUp
 * variant, update overload and close sets cmd and related fields, serializes the whole object to
 * JSON with fastjson, and sends it with type "ProgressBar" through MessageRun. Because the body is
 * the object itself, every message carries the current title, total, loaded, text, modal and
 * closeable values, so values set by earlier calls persist into later messages. The expected order
 * is one popUp call, any number of update calls, then close. UserSession.current() is read at each
 * send, so every call needs a current session.
 */
package dravedor.erp.gotmodel.form.progressbar;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.message.MessageObject;
import dravedor.erp.framework.message.MessageRun;
import dravedor.erp.framework.security.UserSession;

/*
使用示例：
    ProgressBar v = new ProgressBar("示例",100,"输入初始文本");
    v.popUp_ModalSelf_Closeable();
    int k=0;
    for(int i=0;i<20;i++){
        k=i*5;
        v.update(k, "当前进度："+k+"%。");
        DBHelper.gotJdbcDbItem().sleep(1000);
    }
    v.close();

 */
public class ProgressBar {


    private String title;//可重复设置
    private long total;//可重复设置
    /**
     * Starts at 0 and changes only through update or setLoaded.
     */
    private long loaded;
    private String text;//可重复设置
    /**
     * Set to "popUp", "update" or "close" by the sending methods just before serialization,
     * telling the client which action the message asks for.
     */
    private String cmd;

    private static final String MODAL_SELF = "modalSelf";//所在的容器内出现模态提示，其他区域正常使用，容器内 除模态框外 的所有按钮 设置成不可用，主container被拉伸到可显示范围
    private static final String MODAL_GLOBAL = "modalGlobal";//除了模态窗口本身之外的所有地方的按钮都不可用，只有进度条可访问
    private static final String MODAL_NONE = "modalNone";//不向用户显示任何类型的反馈内容

    /**
     * Every popUp variant overwrites this and closeable, and later update and close messages
     * resend whatever the last popUp left here.
     */
    private String modal = MODAL_GLOBAL;//是否显示模态窗，固定在form中间

    public boolean getCloseable() {
        return closeable;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    private boolean closeable=false;

    public String getModal() {
        return modal;
    }

    public void setModal(String modal) {
        this.modal = modal;
    }



    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public String getCmd() {
        return cmd;
    }

    public long getTotal() {
        return total;
    }

    public long getLoaded() {
        return loaded;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setLoaded(long loaded) {
        this.loaded = loaded;
    }



    /**
     * Only stores values; nothing reaches the client until a popUp method is called.
     */
    public ProgressBar(String title,long total,String initText){
        this.title = title;
        this.total = total;
        this.text = initText;
    }

    //结束后需要调用close()
    public void popUp(){ //人工不能关闭，ok不可用
        // cmd, modal and closeable must be set before toJSONString, since the body is a snapshot
        // of the fields at that moment.
        MessageObject mo = new MessageObject();
        mo.type = "ProgressBar";
        this.setCmd("popUp");
        this.setModal(MODAL_GLOBAL);
        this.setCloseable(false);
        mo.body = JSONObject.toJSONString(this);
        MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
    }
    @Deprecated
    public void popUp_Closeable(){ //人工可关闭，ok可用
        MessageObject mo = new MessageObject();
        mo.type = "ProgressBar";
        this.setCmd("popUp");
        this.setModal(MODAL_GLOBAL);
        this.setCloseable(true);
        mo.body = JSONObject.toJSONString(this);
        MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
    }

    //结束后需要调用close()
    public void popUp_ModalSelf(){  //人工不能关闭，ok不可用
        MessageObject mo = new MessageObject();
        mo.type = "ProgressBar";
        this.setCmd("popUp");
        this.setModal(MODAL_SELF);
        this.setCloseable(false);
        mo.body = JSONObject.toJSONString(this);
        MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
    }
    //人工可关闭，ok可用
    @Deprecated
    public void popUp_ModalSelf_Closeable(){
        MessageObject mo = new MessageObject();
        mo.type = "ProgressBar";
        this.setCmd("popUp");
        this.setModal(MODAL_SELF);
        this.setCloseable(true);
        mo.body = JSONObject.toJSONString(this);
        MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
    }

    public void popUp_ModalNone(){ //人工不能关闭，ok不可用
        MessageObject mo = new MessageObject();
        mo.type = "ProgressBar";
        this.setCmd("popUp");
        this.setModal(MODAL_NONE);
        this.setCloseable(false);
        mo.body = JSONObject.toJSONString(this);
        MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
    }
    @Deprecated
    public void popUp_ModalNone_Closeable(){ //人工可关闭，ok可用
        MessageObject mo = new MessageObject();
        mo.type = "ProgressBar";
        this.setCmd("popUp");
        this.setModal(MODAL_NONE);
        this.setCloseable(true);
        mo.body = JSONObject.toJSONString(this);
        MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
    }

    //更新loaded(总数还是原来的）
    public void update(long loaded){
        // Title, total and text are not changed but are resent with their last values; with total
        // 100, update(45) sends loaded 45 and total 100.
        MessageObject mo = new MessageObject();
        mo.type = "ProgressBar";
        this.setCmd("update");
        this.setLoaded(loaded);
        mo.body = JSONObject.toJSONString(this);
        MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
    }

    //更新loaded（总数还是原来的）和文案
    public void update(long loaded,String text){
        // The new text replaces the stored one, so later update(long) calls keep showing it.
        MessageObject mo = new MessageObject();
        mo.type = "ProgressBar";
        this.setCmd("update");
        this.setLoaded(loaded);
        this.setText(text);
        mo.body = JSONObject.toJSONString(this);
        MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
    }

    //更新title、total、loaded和文案
    public void update(String title,long total,long loaded,String text){
        // All four fields are set before serialization, so the setter order does not matter;
        // update("Import",200,50,"...") sends loaded 50 with total 200.
        MessageObject mo = new MessageObject();
        mo.type = "ProgressBar";
        this.setCmd("update");
        this.setLoaded(loaded);
        this.setTitle(title);
        this.setText(text);
        this.setTotal(total);
        mo.body = JSONObject.toJSONString(this);
        MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
    }

    //通知客户端关闭进度条
    public void close(){
        // Only cmd changes; the other fields are resent with their last values.
        MessageObject mo = new MessageObject();
        mo.type = "ProgressBar";
        this.setCmd("close");
        mo.body = JSONObject.toJSONString(this);
        MessageRun.sendMessage(UserSession.current().getUserId(), UserSession.current().getUserSessionId(), mo);
    }

}
