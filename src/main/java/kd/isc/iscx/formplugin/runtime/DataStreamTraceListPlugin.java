/*
 * Serves the list of data-stream trace records. It caps the number of selected rows for the three
 * export operations, then routes operations to diagram opening, the parent data-stream list, or
 * download. A download turns each trace into an ordered map via buildLog: exactly one successful
 * row becomes a single .txt file, and any other count becomes an in-memory zip with one entry per
 * trace. Both paths serialise with Json2, grant download permission for this entity and open the
 * URL. Row clicks show or hide the flow_diagram control according to the clicked record's type.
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
import kd.bos.form.events.HyperLinkClickArgs;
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

public class DataStreamTraceListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(DataStreamTraceListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The row limit applies only when the operation source is an AbstractOperate.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate)args.getSource();
            int size = args.getListSelectedData().size();
            if ("download_txt".equals(operate.getOperateKey()) || "download_zip".equals(operate.getOperateKey()) ||
                    "exportlist_expt".equals(operate.getOperateKey())) {
                // The limit comes from the system property isc.allow.max.export (default 500). It
                // is clamped to at least 1, so "0" yields 1 and selecting 2 rows throws.
                int max = D.i(System.getProperty("isc.allow.max.export", "500"));
                max = Math.max(max, 1);
                if (size > max) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("最大支持%s行的导出。",
                                    "DataStreamLogListPlugin_16",
                                    "isc-iscx-platform-formplugin"),
                            max));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Without an operation result there are no success ids, so nothing is done.
        if (args.getOperationResult() == null) {
            return;
        }
        // Only rows the operation reported as successful are downloaded.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if ("flow_diagram".equals(args.getOperateKey()))
            openDiagram(args);
        else if ("show_data_stream".equals(args.getOperateKey())) {
            showDataStream(args);
        } else if ("download_txt".equals(args.getOperateKey())) {
            downloadTxt(successPkIds);
        }
    }

    private void downloadTxt(List<Object> successPkIds) {
        // Exactly one id gives a plain text file; zero or several go to the zip path, where zero
        // yields a zip with no entries.
        if (successPkIds.size() == 1) {
            long id = D.l(successPkIds.get(0));
            download(getView(), id);
        } else {
            downloadZip(successPkIds);
        }
    }

    public static void download(IFormView view, long id) {
        Map<String, Object> log = buildLog(id);
        // The timestamp pattern gives an 8-digit date, an underscore and a 6-digit time in the
        // file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String format = sdf.format(new Date());
        try (InputStream input = new ByteArrayInputStream(Json2.toString(log).getBytes(StandardCharsets.UTF_8))) {
            // The text is stored in the temp file cache with 600 as its timeout, then this entity
            // and the form's service app are granted permission on the URL before it is opened.
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                    String.format(ResManager.loadKDString("数据流日志_%s","DataStreamLogListPlugin_17", "isc-iscx-platform-formplugin"), format) + ".txt", input, 600);
            FileUtil.addDownloadPermission("iscx_data_stream_trace", urls, view.getFormShowParameter().getServiceAppId());
            view.openUrl(urls);
        } catch (Exception e) {
            // Any failure while saving or opening is rethrown as IscBizException with the cause's
            // message.
            throw new IscBizException(String.format(ResManager.loadKDString("导出失败，原因：%s","DataStreamLogListPlugin_18", "isc-iscx-platform-formplugin"), e.getMessage()), e);
        }
    }

    private void downloadZip(List<Object> successPkIds) {
        // The whole archive is built in memory, so its size grows with the number of selected
        // rows.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // the zip stream has to be closed before its bytes are read
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(out)) {
                buildByteOutputStream(zipOutputStream, successPkIds);
            }
            try (InputStream input = new ByteArrayInputStream(out.toByteArray())){
                String urls = DownloadUtil.getZipUrl(input, ResManager.loadKDString("数据流日志_", "DataStreamLogListPlugin_3", "isc-iscx-platform-formplugin"));
                FileUtil.addDownloadPermission("iscx_data_stream_trace", urls, getView().getFormShowParameter().getServiceAppId());
                getView().openUrl(urls);
            }
        } catch (IOException e) {
            logger.warn("下载zip包失败", e);
            FormOpener.showErrorMessage(getView(), ResManager.loadKDString("下载zip包失败",
                    "DataStreamLogListPlugin_4", "isc-iscx-platform-formplugin"), StringUtil.toString(e));
        }
    }

    private void buildByteOutputStream(ZipOutputStream zipOutputStream, List<Object> successPkIds) throws IOException {
        for (Object id : successPkIds) {
            Map<String, Object> log = buildLog(D.l(id));
            // Entry names come from DataStreamLogListPlugin.getFileName applied to the built log
            // map.
            ZipEntry zipEntry = new ZipEntry(DataStreamLogListPlugin.getFileName(log));
            zipOutputStream.putNextEntry(zipEntry);
            // Each entry holds the same UTF-8 JSON as the single-file download.
            byte[] bytes = Json2.toString(log).getBytes(D.UTF_8);
            zipOutputStream.write(bytes);
            zipOutputStream.closeEntry();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> buildLog(long id) {
        DynamicObject dataflow_log = BusinessDataServiceHelper.loadSingle(id, "iscx_data_stream_trace");
        // LinkedHashMap keeps the summary keys first, in insertion order, ahead of any variable
        // values in the serialised output.
        Map<String, Object> log = new LinkedHashMap<>();
        DynamicObject data_stream = dataflow_log.getDynamicObject("data_stream");
        log.put("stream_number", data_stream.get("number"));
        log.put("Summary", dataflow_log.get("data"));
        log.put("time", dataflow_log.get("time"));
        log.put("state", dataflow_log.get("state"));
        log.put("log_id", id);

        // Only FiberTask traces get variable values, each keyed as "number(name)" of its data
        // model.
        if ("FiberTask".equals(dataflow_log.getString("type"))) {
            try {
                FlowRuntime runtime = RuntimeUtil.loadSuccessLogRuntime(id);
                Map<String, ? extends Variable> variables = runtime.getFlow().getVariables();

                for (Map.Entry<String, ? extends Variable> entry : variables.entrySet()) {
                    Variable variable = entry.getValue();
                    AbstractDataModel dataModel = (AbstractDataModel)variable.getAttribute("data_model");
                    Map<String, Object> varValue = (Map<String, Object>)runtime.get(variable.getName());
                    log.put(dataModel.getNumber() + '(' + dataModel.getName() + ')', varValue);
                }
            } catch (Throwable e) {
                Map<String, Object> data_tag = (Map<String, Object>)Json.toObject(dataflow_log.getString("data_tag"));
                Map<String, Object> runtime = (Map<String, Object>)data_tag.get("runtime");
                Map<String, Object> memory = (Map<String, Object>)runtime.get("memory");
                Object values = memory.get("values");
                log.put("data_tag_values", values);
            }
        }

        return log;
    }

    private void showDataStream(AfterDoOperationEventArgs args) {
        // Only a positive selected id does anything.
        long id = D.l(FormOpener.getSelectedId(this, args));
        if (id > 0) {
            DynamicObject trace = BusinessDataServiceHelper.loadSingle(
                    id, "iscx_data_stream_trace", "data_stream_id");
            FormOpener.showList(this, "iscx_data_stream",
                    new QFilter("id", "=", trace.getLong("data_stream_id")));
        }
    }

    private void openDiagram(AfterDoOperationEventArgs args) {
        long id = D.l(FormOpener.getSelectedId(this, args));
        if (id > 0) {
            // Queries just the fields the two diagram branches need rather than loading the full
            // record.
            DynamicObject object = QueryServiceHelper.queryOne("iscx_data_stream_trace",
                    "id,type,data_tag,data_stream_id", new QFilter[] { new QFilter("id", "=", id) });
            String taskType = object.getString("type");
            if ("FiberTask".equals(taskType)) {
                DataFlowEditorUtil.openDataFlowTraceDiagram(this, "iscx_data_stream_trace", id,
                        object.getLong("data_stream_id"));
            } else if ("StreamTask".equals(taskType)) {
                DataFlowEditorUtil.openDataFlowQueryDiagram(this, id, "iscx_data_stream_trace",
                        object.getString("data_tag"), "completed", findNodeId(object));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private int findNodeId(DynamicObject object) {
        String data_tag = object.getString("data_tag");
        Map<String, Object> stream_task_context = (Map<String, Object>) Json.toObject(data_tag);
        // data_tag must parse to a JSON object holding startNodeId, as in the form plugin.
        return D.i(stream_task_context.get("startNodeId"));
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        // With no current row, the diagram control is shown.
        if (currentListSelectedRow == null) {
            getView().setVisible(Boolean.TRUE, "flow_diagram");
            return;
        }
        Object primaryKeyValue = currentListSelectedRow.getPrimaryKeyValue();
        DynamicObject object = QueryServiceHelper.queryOne("iscx_data_stream_trace", "id, type",
                new QFilter[] {new QFilter("id", "=", primaryKeyValue)});
        // Any type except BatchTask, compared case-insensitively, keeps the diagram control
        // visible.
        String type = D.s(object.get("type"));
        getView().setVisible(!type.equalsIgnoreCase("BatchTask"), "flow_diagram");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) { }
}
