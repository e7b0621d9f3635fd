/*
 * Shows one data-stream trace record and acts on it. Before binding, it can copy a stored trace
 * into the model when a positive pk_id custom parameter is given. It then fills display fields
 * based on the record's "type" value: a FiberTask record gets one grid row per flow variable, and
 * a StreamTask record has the JSON in data_tag parsed into data model, connector, query
 * parameters, start node and total. After an operation, its key picks one of three actions: open a
 * diagram, list the parent data stream, or download text through the list plugin's shared static
 * method.
 */
package kd.isc.iscx.formplugin.runtime;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.df.DataFlowEditorUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.RuntimeUtil;

public class DataStreamTraceFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		// Read before the key check because the diagram and download branches both use this id;
		// show_data_stream uses data_stream_id instead.
		long id = getModel().getDataEntity().getLong("id");
		if ("flow_diagram".equals(args.getOperateKey()))
			openDiagram(id);
		else if ("show_data_stream".equals(args.getOperateKey())) {
			FormOpener.showList(this, "iscx_data_stream", "id", getModel().getDataEntity().getLong("data_stream_id"));
		} else if ("download_txt".equals(args.getOperateKey())) {
			DataStreamTraceListPlugin.download(getView(), id);
		}

	}

	private void openDiagram(long id) {
		// Only FiberTask and StreamTask open a diagram; for any other type value the operation
		// does nothing here.
		if ("FiberTask".equals(getTaskType())) {
			DataFlowEditorUtil.openDataFlowTraceDiagram(this, "iscx_data_stream_trace", id,
					getModel().getDataEntity().getLong("data_stream_id"));
		} else if ("StreamTask".equals(getTaskType())) {
			// StreamTask passes the raw data_tag JSON, the state "completed" and the start node id
			// parsed from that same JSON.
			DataFlowEditorUtil.openDataFlowQueryDiagram(this, id, "iscx_data_stream_trace",
					getModel().getDataEntity().getString("data_tag"), "completed", findNodeId());
		}
	}

	@SuppressWarnings("unchecked")
	private int findNodeId() {
		String data_tag = getModel().getDataEntity().getString("data_tag");
		Map<String, Object> stream_task_context = (Map<String, Object>) Json.toObject(data_tag);
		// data_tag must parse to a JSON object holding startNodeId; D.i converts that value to an
		// int.
		return D.i(stream_task_context.get("startNodeId"));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void beforeBindData(EventObject e) {

		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// Only a positive pk_id triggers the copy; otherwise the fields already bound to the model
		// stay as they are.
		long pk_id = D.l(params.get("pk_id"));
		if (pk_id > 0)
			initData(pk_id);

		// Read after initData so that a copied record decides which branch runs.
		String type = getTaskType();

		if ("FiberTask".equals(type)) {
			long id = D.l(getModel().getValue("id"));
			FlowRuntime runtime = RuntimeUtil.loadSuccessLogRuntime(id);
			Map<String, ? extends Variable> variables = runtime.getFlow().getVariables();
			DynamicObjectCollection entries = getModel().getEntryEntity("variables");
			// Cleared first so that binding again does not append a second set of rows.
			entries.clear();
			int i = 0;
			for (Map.Entry<String, ? extends Variable> entry : variables.entrySet()) {
				Variable variable = entry.getValue();
				AbstractDataModel dataModel = (AbstractDataModel) variable.getAttribute("data_model");

				DynamicObject object = entries.addNew();
				// seq starts at 0 and follows the iteration order of the flow's variable map.
				object.set("seq", i++);
				object.set("id", dataModel.getId());
				object.set("resource",
						BusinessDataServiceHelper.loadSingle(dataModel.getId(), "iscx_resource"));
				object.set("number", dataModel.getNumber());
				object.set("name", dataModel.getName());
				object.set("system", dataModel.getSystemInfo().getName());
				object.set("catalog", dataModel.getCatalogName());

				// Each value is looked up in the runtime by variable name and cast to a map.
				// var_data gets a digest of it, and var_data_tag gets its JSON passed through
				// StringUtil.trim with a 16384 limit.
				Map<String, Object> varValue = (Map<String, Object>) runtime.get(variable.getName());
				object.set("var_data", DataStreamLogFormPlugin.getDigest(dataModel.getId(), varValue));
				String stringVarValue = Json2.toString(varValue);
				object.set("var_data_tag", StringUtil.trim(stringVarValue, 16384));
			}
			// The rows were added straight to the collection, so the grid is refreshed explicitly.
			getView().updateView("variables");

		} else if ("StreamTask".equals(type)) {

			String data_tag = getModel().getDataEntity().getString("data_tag");

			Map<String, Object> stream_task_context = (Map<String, Object>) Json.toObject(data_tag);
			// The "query" key holds the id of the data model resource, which is loaded with only
			// its id field.
			long data_model_id = D.l(stream_task_context.get("query"));

			DynamicObject data_model = BusinessDataServiceHelper.loadSingle("iscx_resource", "id",
					new QFilter[] { new QFilter("id", "=", data_model_id) });
			getModel().setValue("data_model", data_model);

			long connector_id = D.l(stream_task_context.get("connector"));
			DynamicObject connector = BusinessDataServiceHelper.loadSingle("iscx_connector", "id",
					new QFilter[] { new QFilter("id", "=", connector_id) });
			getModel().setValue("connector", connector);

			Map<String, Object> query_params = (Map<String, Object>) stream_task_context.get("params");
			getModel().setValue("query_params",
					DataStreamLogFormPlugin.getQueryDigest(data_model_id, query_params));

			String stringVarValue = Json2.toString(query_params);
			getModel().setValue("query_params_tag", StringUtil.trim(stringVarValue, 16384));

			getModel().setValue("node_id", stream_task_context.get("startNodeId"));
			getModel().setValue("total", stream_task_context.get("total"));
		}

		// Resets the dirty flag so the values set above do not count as user edits.
		getModel().setDataChanged(false);

	}

	private String getTaskType() {
		return getModel().getDataEntity().getString("type");
	}

	/**
	 * Copies each property of this form's entity type by name from the loaded trace, so both need
	 * matching property names.
	 */
	private void initData(long pk_id) {
		DynamicObject trace = BusinessDataServiceHelper.loadSingle(pk_id, "iscx_data_stream_trace");
		DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
		for (IDataEntityProperty property : properties) {
			getModel().setValue(property.getName(), trace.get(property.getName()));
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Binds the resource details viewer to the "resource" grid field and the "data_model"
		// field.
		ResourceEditorUtil.bindResourceDetailsViewer(this, "resource", "data_model");
	}

}
