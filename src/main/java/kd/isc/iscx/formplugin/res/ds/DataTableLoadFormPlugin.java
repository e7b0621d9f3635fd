/*
 * Backs the editor form for a data-load table action resource. Stored details flow in through
 * bindResourceDetails, which fills the model, and flow back out through collectResourceDetails,
 * which rebuilds the details map from the model. A save is cancelled unless some field row is
 * flagged as a candidate key, and also when the "_UPSERT" action is paired with a batch size below
 * 2. In EXTENDS mode the input, output and action fields are disabled and a toolbar item is
 * hidden.
 */
package kd.isc.iscx.formplugin.res.ds;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.formplugin.res.ScriptEditorUtil;

/**
 * 数据加载方案的数据表加载的插件
 */
public class DataTableLoadFormPlugin extends DataLoaderFormPlugin {

    protected String getResourceType() {
        return "DataLoad.TableAction";
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        ResourceEditorUtil.bindResourceDetailsViewer(this, "output");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        final AbstractOperate operate = (AbstractOperate) args.getSource();
        final String operationKey = operate.getOperateKey();

        // Both checks run on every save, even after the first one cancels, so a save that fails
        // both shows two tips.
        if ("save".equalsIgnoreCase(operationKey)) {
            checkCandidateKeys(args, this.getModel(), this.getView());
            checkUpsertOp(args);
        }
    }

    private void checkUpsertOp(BeforeDoOperationEventArgs args) {
        final String action = D.s(getModel().getValue("data_action"));
        if ("_UPSERT".equals(action)) {
            int batchSize = D.i(getModel().getValue("batch_size"));
            // The batch size is read through D.i. For example, a value of 1 cancels the save and a
            // value of 2 lets it through.
            if (batchSize <= 1) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("批量大小>1才允许使用_UPSERT操作，请重新设置。","DataTableLoadFormPlugin_2","isc-iscx-platform-formplugin"));
            }
        }
    }

    /**
     * Returns at the first row whose is_candidate_key passes D.x. An empty fields entry falls
     * through to the cancel, so at least one flagged row is required.
     */
    static void checkCandidateKeys(BeforeDoOperationEventArgs args, IDataModel model, IFormView view) {
        final DynamicObjectCollection fields = model.getDataEntity(true).getDynamicObjectCollection("fields");
        for (final DynamicObject f : fields) {
            if (D.x(f.get("is_candidate_key"))) {
                return;
            }
        }

        args.setCancel(true);
        view.showTipNotification(ResManager.loadKDString("请设置候选键","DataTableLoadFormPlugin_0","isc-iscx-platform-formplugin"));
    }

    @Override
    protected void lockModel() {
        getView().setEnable(Boolean.FALSE, "input", "output");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {
        super.bindResourceDetails(details, mode);

        IDataModel model = getModel();

        ScriptEditorUtil.bindDataModel2(details, model);

        // This runs on every bind, after the script-editor values are bound and before the
        // optional batch and action values.
        DataLoadUtil.setDefaultOutputModel(getModel());

        Object batchSize = details.get("batch_size");
        // When a key is missing, the model keeps its current value instead of being cleared.
        if (batchSize != null) {
            model.setValue("batch_size", D.i(batchSize));
        }

        Object dataAction = details.get("data_action");
        if (dataAction != null) {
            model.setValue("data_action", dataAction);
        }

        if (EditorMode.EXTENDS == mode) {
            // Disabling data_action here also freezes the value that checkUpsertOp later tests on
            // save.
            getView().setEnable(Boolean.FALSE, "input", "output", "data_action");
            getView().setVisible(Boolean.FALSE, "advconbaritemap5");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = getModel();

        Map<String, Object> details = new HashMap<String, Object>();

        // Collection mirrors the binding order: script-editor values first, then the two scalar
        // settings, then the fields entry as a list.
        ScriptEditorUtil.collectDataModel2(details, model);

        details.put("batch_size", model.getValue("batch_size"));
        details.put("data_action", model.getValue("data_action"));

        details.put("fields", ResourceEditorUtil.toList(model.getEntryEntity("fields")));

        return details;
    }

    @Override
    protected String getTipMessage() {
        return ResManager.loadKDString("请先选择表结构模型。","DataTableLoadFormPlugin_1","isc-iscx-platform-formplugin");
    }
}
