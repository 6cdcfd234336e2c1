/*
 * Collects what a print request needs between front and back end: the owning form id, the reports
 * to print, and query parameters grouped into batches. Callers put parameters per report into a
 * working map with addQueryParameter, then call addBatch, which stores that map under a random
 * UUID key in an insertion-ordered map and starts a fresh working map. getQueryParameters exposes
 * only stored batches, so parameters added after the last addBatch are left out. The task id and
 * report list are set through package-private setters.
 */
package dravedor.erp.gotmodel.form.remote;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.form.DravedorForm;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * 用于前后台打印信息传递的对象.
 */
public class PrintReportArg {
    /**
     * 打印任务ID
     */
    private String printTaskId;

    /**
     * 打印的报表及参数结果列表
     */
    private List<Map<String, String>> reportList = new ArrayList<>();

    /**
     * 当前报表所属的Form
     */
    private String formId;

    /**
     * 打印按钮上的提示语
     */
    private String displayValue;

    /**
     * 打印按钮是否可用.
     */
    private boolean printButtonEnable = true;

    /**
     * 当前批次的所有查询参数<br>
     * 1.任务使用批次保存查询参数，所有报表在某个批次内其查询参数是当前批次最后添加的查询参数值<br>
     * 2.不同的批次间的查询参数不同<br>
     * 3.每个批次按照报表分类、保存的是独立的查询参数，即：Map<报表, Map<参数, 值>><br>
     * 4.当前批次已经保存到batches中
     */
    private Map<String, Map<String, Map<String, Object>>> batches = new LinkedHashMap<>();

    /**
     * 当前批次正在使用、更改的查询参数
     * 当前批次已经保存进batches的查询参数被清除，保证后面请求时，自动生成新的批次
     * getQueryParameters()获取的批次数量不包含此批次
     */
    private Map<String, Map<String, Object>> currentParameters = new HashMap<>();

    /**
     * 需要打印的报表编号列表
     */
    private List<String> printReports = new ArrayList<>();

    /**
     * Both convenience constructors resolve a form id and defer to the String constructor, so the
     * blank-id check applies to all three.
     */
    public PrintReportArg(DravedorForm form) {
        this(form.getFormId());
    }

    public PrintReportArg(Class<? extends DravedorForm> formClass) {
        this(GOTHelper.getEntityId(formClass));
    }

    public PrintReportArg(String formId) {
        // A null, empty or whitespace-only id is rejected with an ERPException.
        if (StringUtils.isBlank(formId)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的Form实体节点：%s", formId));
        }
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    /**
     * 向打印任务中添加一组查询参数.
     * 如果此参数与当前批次中以前的参数名称相同，则覆盖以前的参数值.
     *
     * @param reportName     报表编号
     * @param parameterName  参数名称
     * @param parameterValue 参数值
     */
    public void addQueryParameter(String reportName, String parameterName, Object parameterValue) {
        Objects.requireNonNull(reportName, "报表编号不允许为空");
        Objects.requireNonNull(parameterName, "参数名称不允许为空");

        // Creates the report's map on first use; a repeated name within a batch replaces the
        // earlier value, e.g. adding ("r1","a",1) then ("r1","a",2) leaves a=2. Null values are
        // stored as given.
        Map<String, Object> reportParameters = currentParameters.get(reportName);
        if (reportParameters == null) {
            reportParameters = new HashMap<>();
            currentParameters.put(reportName, reportParameters);
        }
        reportParameters.put(parameterName, parameterValue);
    }

    /**
     * 向打印任务中添加一组查询参数.
     * 如果此参数与当前批次中以前的参数名称相同，则覆盖以前的参数值.
     *
     * @param reportName 报表编号
     * @param parameter  查询参数<参数名称，参数值>
     */
    public void addQueryParameter(String reportName, Map<String, Object> parameter) {
        Objects.requireNonNull(reportName, "报表编号不允许为空");

        // A null map adds nothing and creates no entry for the report; otherwise its entries
        // overwrite same-named ones already in the batch.
        if (parameter != null) {
            Map<String, Object> reportParameters = currentParameters.get(reportName);
            if (reportParameters == null) {
                reportParameters = new HashMap<>();
                currentParameters.put(reportName, reportParameters);
            }
            reportParameters.putAll(parameter);
        }
    }

    /**
     * 当前批次的查询参数已经添加完毕，将当前批次添加到打印任务中
     */
    public void addBatch() {
        // An empty working map makes no batch, so repeated addBatch calls with nothing new add
        // nothing. The current instance is stored and then replaced, which keeps later additions
        // out of the saved batch; after the trace above, one batch maps a UUID to {r1={a=2}}.
        if (currentParameters != null && !currentParameters.isEmpty()) {
            this.batches.put(UUID.randomUUID().toString(), currentParameters);
        }
        currentParameters = new HashMap<>();
    }

    /**
     * 获取查询参数列表
     *
     * @return 查询参数列表
     */
    @Transient
    public Map<String, Map<String, Map<String, Object>>> getQueryParameters() {
        // The wrapper is a view, so batches added later appear in it, while the inner maps are not
        // wrapped.
        return Collections.unmodifiableMap(batches);
    }

    /**
     * 获取返回结果列表
     *
     * @return 返回结果列表
     */
    public List<Map<String, String>> getReportList() {
        return reportList;
    }

    void setReportList(List<Map<String, String>> reportList) {
        this.reportList = reportList;
    }

    /**
     * 向打印任务添加打印报表
     *
     * @param reportName 报表编号
     */
    public void addPrintReport(String reportName) {
        // Blank names are rejected, and a name already listed is skipped, so printReports keeps
        // first-insertion order without duplicates.
        if (StringUtils.isBlank(reportName)) {
            throw new ERPException(ERPExceptionType.ERROR, "报表编号不允许为空");
        }

        if (!printReports.contains(reportName)) {
            printReports.add(reportName);
        }
    }

    @Transient
    List<String> getPrintReports() {
        return printReports;
    }

    /**
     * 打印任务ID
     *
     * @return 打印任务ID
     */
    public String getPrintTaskId() {
        return printTaskId;
    }

    void setPrintTaskId(String printTaskId) {
        this.printTaskId = printTaskId;
    }

    /**
     * 打印按钮是否可用
     *
     * @return true：可用；false：不可用
     */
    @Transient
    public boolean isPrintButtonEnable() {
        return printButtonEnable;
    }

    /**
     * 打印按钮是否可用
     *
     * @param printButtonEnable true：可用；false：不可用
     */
    public void setPrintButtonEnable(boolean printButtonEnable) {
        this.printButtonEnable = printButtonEnable;
    }

    /**
     * 打印按钮上显示的提示语
     *
     * @return 打印按钮上显示的提示语
     */
    @Transient
    public String getDisplayValue() {
        return displayValue;
    }

    /**
     * 打印按钮上显示的提示语
     *
     * @param displayValue 打印按钮上显示的提示语
     */
    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }
}
