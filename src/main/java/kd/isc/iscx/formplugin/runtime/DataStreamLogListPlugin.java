/*
 * Handles the data stream log list. It hides the flow diagram for BatchTask rows, limits how many
 * rows the text, zip and list exports accept, and handles the download, diagram and stream-opening
 * operations on the selected logs. Each download goes through buildLog, which loads one log record
 * into an ordered map of stream number, summary, node, time, server and log id. For FiberTask logs
 * it also adds each flow variable's value, falling back to the values saved in task_context_tag
 * when that fails. buildLogString writes the map as JSON, then a blank line, then the error stack.
 * One row downloads as a single .txt file; several rows download as a zip with one .txt entry per
 * log.
 */
package kd.isc.iscx.formplugin.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.export.DownloadUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.RuntimeUtil;

/**
 * 数据流日志列表
 */
public class DataStreamLogListPlugin extends AbstractListPlugin {

    /**
     * Used only to warn when building the zip fails.
     */
    private static Log logger = LogFactory.getLog(DataStreamLogListPlugin.class);

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();

        // With no current row, the diagram control is shown.
        if (currentListSelectedRow == null) {
            getView().setVisible(Boolean.TRUE, "flow_diagram");
            return;
        }
        Object primaryKeyValue = currentListSelectedRow.getPrimaryKeyValue();
        // The task type is queried on each click. An unknown id yields an empty string, which
        // keeps the diagram visible.
        String type = getTaskType(primaryKeyValue);
        // The comparison ignores case, so any spelling of BatchTask hides flow_diagram.
        getView().setVisible(!type.equalsIgnoreCase("BatchTask"), "flow_diagram");

    }

    private String getTaskType(Object primaryKeyValue) {
        // queryOne gives null when no log has this id, which is handled just below.
        DynamicObject object = QueryServiceHelper.queryOne("iscx_data_stream_log", "id,task_type", new QFilter[] { new QFilter("id", "=", primaryKeyValue) });
        if (object == null) {
            return "";
        }
        return object.getString("task_type");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only operations raised by an AbstractOperate are checked.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            int size = args.getListSelectedData().size();
            // Text download, which builds a zip for several rows, zip download and list export are
            // limited by row count.
            if ("download_txt".equals(operate.getOperateKey()) || "download_zip".equals(operate.getOperateKey())
                    || "exportlist_expt".equals(operate.getOperateKey())) {
                // The limit comes from system property isc.allow.max.export, defaulting to 500;
                // values below 1 are raised to 1, so 0 becomes 1.
                int max = D.i(System.getProperty("isc.allow.max.export", "500"));
                max = Math.max(max, 1);
                // Throwing here stops the operation before it runs; with the default, 501 selected
                // rows are refused and 500 pass.
                if (size > max) {
                    throw new KDBizException(String.format(ResManager.loadKDString("最大支持%s行的导出。", "DataStreamLogListPlugin_16", "isc-iscx-platform-formplugin"), max));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String op = args.getOperateKey();
        // Without a result there are no success ids, so no follow-up action runs.
        if (args.getOperationResult() == null)
            return;
        // Downloads use only the ids whose operation succeeded.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if ("download_txt".equals(op)) {
            downloadTxt(successPkIds);
        } else if ("download_zip".equals(op)) {
            downloadZip(successPkIds);
        } else if ("flow_diagram".equals(args.getOperateKey())) {
            openDiagram(args);
        } else if ("show_data_stream".equals(args.getOperateKey())) {
            showDataStream(args);
        }
    }

    /**
     * 打开数据流
     * 
     * @param args
     */
    private void showDataStream(AfterDoOperationEventArgs args) {
        long id = D.l(FormOpener.getSelectedId(this, args));
        if (id > 0) {
            // Only data_stream_id is loaded, and the stream list opens filtered to that one
            // stream.
            DynamicObject log = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream_log", "data_stream_id");
            FormOpener.showList(this, "iscx_data_stream", new QFilter("id", "=", log.getLong("data_stream_id")));
        }
    }

    /**
     * 打开流程图
     * 
     * @param args
     */
    private void openDiagram(AfterDoOperationEventArgs args) {
        long id = D.l(FormOpener.getSelectedId(this, args));
        if (id > 0) {
            // task_type chooses the diagram. FiberTask opens the error log diagram for the log id;
            // StreamTask opens the query diagram with data_tag, the "failed" status and the node
            // number; other types open nothing.
            DynamicObject object = QueryServiceHelper.queryOne("iscx_data_stream_log", "id,task_type,data_tag,node", new QFilter[] { new QFilter("id", "=", id) });
            String taskType = object.getString("task_type");
            if ("FiberTask".equals(taskType)) {
                DataFlowEditorUtil.openDataFlowErrorLogDiagram(this, id);
            } else if ("StreamTask".equals(taskType)) {
                DataFlowEditorUtil.openDataFlowQueryDiagram(this, id, "iscx_data_stream_log", object.getString("data_tag"), "failed", object.getInt("node"));
            }
        }
    }

    private void downloadTxt(List<Object> successPkIds) {
        // Exactly one id gives a plain text file; zero or several ids take the zip path, so an
        // empty list produces a zip with no entries.
        if (successPkIds.size() == 1) {
            long id = D.l(successPkIds.get(0));
            download(this.getView(), id);
        } else {
            downloadZip(successPkIds);
        }
    }

    /**
     * 下载zip包
     * 
     * @param successPkIds
     */
    private void downloadZip(List<Object> successPkIds) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The zip stream is closed before toByteArray, which finishes the archive in the
            // buffer; reading the bytes inside this block would give an incomplete zip.
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(out)) {
                buildByteOutputStream(zipOutputStream, successPkIds);
            }
            try (InputStream input = new ByteArrayInputStream(out.toByteArray())) {
                // The bytes and a name prefix go to getZipUrl. The returned URL is granted
                // download permission for this form's app before it is opened.
                String urls = DownloadUtil.getZipUrl(input, ResManager.loadKDString("数据流日志_", "DataStreamLogListPlugin_3", "isc-iscx-platform-formplugin"));
                FileUtil.addDownloadPermission("iscx_data_stream_log", urls, getView().getFormShowParameter().getServiceAppId());
                getView().openUrl(urls);
            }
        } catch (IOException e) {
            logger.warn("下载zip包失败", e);
            FormOpener.showErrorMessage(getView(), ResManager.loadKDString("下载zip包失败", "DataStreamLogListPlugin_4", "isc-iscx-platform-formplugin"), StringUtil.toString(e));
        }
    }

    private void buildByteOutputStream(ZipOutputStream zipOutputStream, List<Object> successPkIds) throws IOException {
        // Entries follow the order of successPkIds; logs of the same stream still get distinct
        // names because the log id is part of each name.
        for (Object id : successPkIds) {
            Map<String, Object> log = buildLog(D.l(id));
            ZipEntry zipEntry = new ZipEntry(getFileName(log));
            zipOutputStream.putNextEntry(zipEntry);
            byte[] bytes = buildLogString(log).getBytes(D.UTF_8);
            zipOutputStream.write(bytes);
            zipOutputStream.closeEntry();
        }
    }

    private static String buildLogString(Map<String, Object> log) {
        // remove takes error_stack out of the caller's map, so it is left out of the JSON and
        // appended as plain text after the blank line.
        String error_stack = D.s(log.remove("error_stack"));
        return Json2.toString(log) + "\r\n\r\n" + error_stack;
    }

    public static String getFileName(Map<String, Object> log) {
        // The name is the stream number, a hyphen and the log id, passed through
        // removeIllegalChar; stream DS001 with log 42 gives DS001-42.txt.
        return FileUtil.removeIllegalChar(D.s(D.s(log.get("stream_number")) + '-' + log.get("log_id"))) + ".txt";
    }

    public static void download(IFormView view, long id) {
        Map<String, Object> log = buildLog(id);
        // The single-file name carries the current time to the second rather than the stream
        // number.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String format = sdf.format(new Date());
        try (InputStream input = new ByteArrayInputStream(buildLogString(log).getBytes(StandardCharsets.UTF_8))) {
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(String.format(ResManager.loadKDString("数据流日志_%s", "DataStreamLogListPlugin_17", "isc-iscx-platform-formplugin"), format) + ".txt",
                input, 600);
            // The cached file's URL is granted download permission for the form's app before it is
            // opened.
            FileUtil.addDownloadPermission("iscx_data_stream_log", urls, view.getFormShowParameter().getServiceAppId());
            view.openUrl(urls);
        } catch (Exception e) {
            // Any failure is rethrown as IscBizException carrying the cause's message.
            throw new IscBizException(String.format(ResManager.loadKDString("导出失败，原因：%s", "DataStreamLogListPlugin_18", "isc-iscx-platform-formplugin"), e.getMessage()), e);
        }
    }

    private static Map<String, Object> buildLog(long id) {
        DynamicObject dataflow_log = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream_log");
        // LinkedHashMap keeps insertion order, so the JSON lists keys in the order they are put
        // below.
        Map<String, Object> log = new LinkedHashMap<String, Object>();
        DynamicObject data_stream = dataflow_log.getDynamicObject("data_stream");
        log.put("stream_number", data_stream.get("number"));
        log.put("Summary", dataflow_log.get("data"));
        log.put("node_title", dataflow_log.get("node_title"));
        log.put("node_id", dataflow_log.get("node"));
        log.put("time", dataflow_log.get("time"));
        log.put("server", dataflow_log.get("host"));
        log.put("log_id", id);
        try {
            // Only FiberTask logs get variable values; other types keep just the header fields and
            // the error stack.
            if ("FiberTask".equals(dataflow_log.getString("task_type"))) {
                // Rebuilds the flow runtime of this error log so each flow variable's value can be
                // read from it.
                FlowRuntime runtime = RuntimeUtil.loadErrorLogRuntime(id);
                Map<String, ? extends Variable> variables = runtime.getFlow().getVariables();
                for (Map.Entry<String, ? extends Variable> entry : variables.entrySet()) {
                    Variable variable = entry.getValue();
                    AbstractDataModel dataModel = (AbstractDataModel) variable.getAttribute("data_model");
                    @SuppressWarnings("unchecked")
                    Map<String, Object> varValue = (Map<String, Object>) runtime.get(variable.getName());
                    // The key joins the model number and name, so number M1 with name Order gives
                    // M1(Order).
                    log.put(dataModel.getNumber() + '(' + dataModel.getName() + ')', varValue);
                }
            }
        } catch (Throwable e) {
            // fall back to the variable values stored in the task context
            @SuppressWarnings("unchecked")
            Map<String, Object> task_context_tag = (Map<String, Object>) Json.toObject(dataflow_log.getString("task_context_tag"));
            // The fallback needs runtime.memory.values in the stored context. Entries put before
            // the failure stay in the map, and the raw values are added under
            // task_context_tag_values.
            @SuppressWarnings("unchecked")
            Map<String, Object> runtime = (Map<String, Object>) task_context_tag.get("runtime");
            @SuppressWarnings("unchecked")
            Map<String, Object> memory = (Map<String, Object>) runtime.get("memory");
            Object values = memory.get("values");
            log.put("task_context_tag_values", values);
        }

        // error_stack is put last; buildLogString removes it again to append it after the JSON.
        log.put("error_stack", D.s(dataflow_log.get("error_tag")));
        return log;
    }

}
