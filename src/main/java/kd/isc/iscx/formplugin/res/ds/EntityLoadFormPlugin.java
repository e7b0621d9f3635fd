/*
 * Backs the editor form for a data-load entity action resource, in which a chosen entity model
 * supplies both the operation choices and the fields. Before binding, and again whenever the input
 * changes, the operation combo is rebuilt from the operations in that entity's merged runtime
 * details; a changed input also clears the chosen fields and operation. On save, a candidate key
 * is required among the head fields and within every entry that has chosen fields. With a batch
 * size above 1, "#{" placeholders are refused in the proxy user and operation options. Clicking
 * proxy_user opens a single-select field picker, and its callback writes the picked field back as
 * a "#{...}" placeholder.
 */
package kd.isc.iscx.formplugin.res.ds;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.res.AbstractResourceEditorFormPlugin;
import kd.isc.iscx.formplugin.res.EditorMode;
import kd.isc.iscx.formplugin.res.ResourceEditorUtil;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.runtime.util.Util;

/**
 * 数据加载方案的单据实体加载的插件
 */
public class EntityLoadFormPlugin extends DataLoaderFormPlugin {

    protected String getResourceType() {
        return "DataLoad.EntityAction";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ResourceEditorUtil.bindResourceDetailsViewer(this, "output");
        // The click listener lets click() open the field picker for the proxy user.
        addClickListeners("proxy_user");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DataLoadUtil.setDefaultOutputModel(getModel());
        // input_id is 0 when no entity is chosen, and initOperationCombo skips any id that is not
        // positive.
        long entityId = getModel().getDataEntity().getLong("input_id");
        initOperationCombo(entityId);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate oper = (AbstractOperate) args.getSource();
        if (oper.getOperateKey().equals("save")) {
            checkCandidateKeys(this, this.getModel(), args);
            // This runs even if the candidate-key check has already cancelled, so two tips can
            // appear.
            checkProxyUserAndOperationOptions(args);
        }
    }

    @Override
    protected void lockModel() {
        this.getView().setEnable(Boolean.FALSE, "input", "output");
    }

    private void checkProxyUserAndOperationOptions(BeforeDoOperationEventArgs args) {
        // A batch size of 1 or less skips these checks. For example, with a batch size of 5, a
        // proxy user of "#{a}" and options without "#{", only the proxy-user tip is shown.
        if (D.i(this.getModel().getValue("batch_size")) > 1) {
            if (this.hasDynamicProxyUser() && this.hasDynamicOperationOption()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("批量大小大于1时，不允许设置动态代理用户及动态操作参数。", "EntityLoadFormPlugin_0",
                                "isc-iscx-platform-formplugin"));
                args.setCancel(true);
            } else if (this.hasDynamicProxyUser()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("批量大小大于1时，不允许设置动态代理用户。", "EntityLoadFormPlugin_1",
                                "isc-iscx-platform-formplugin"));
                args.setCancel(true);
            } else if (this.hasDynamicOperationOption()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("批量大小大于1时，不允许设置动态操作参数。", "EntityLoadFormPlugin_2", "isc-iscx-platform-formplugin"));
                args.setCancel(true);
            }
        }
    }

    private boolean hasDynamicProxyUser() {
        String proxyUser = D.s(this.getModel().getValue("proxy_user"));
        // A proxy user counts as dynamic only when it starts with "#{", which is the form
        // setProxyUser writes. Operation options count as dynamic when they contain "#{" anywhere.
        return proxyUser != null && proxyUser.startsWith("#{");
    }

    private boolean hasDynamicOperationOption() {
        String operationOptions = D.s(this.getModel().getValue("operation_options"));
        return operationOptions != null && operationOptions.contains("#{");
    }

    /**
     * Field names without a dot count as head fields, names with a dot count as entry fields, and
     * rows with no name are ignored. The entry check runs only after the head check passes.
     */
    public static void checkCandidateKeys(AbstractResourceEditorFormPlugin form, IDataModel model,
            BeforeDoOperationEventArgs args) {

        final List<DynamicObject> headFields = new ArrayList<DynamicObject>();
        DynamicObjectCollection fields = model.getDataEntity(true).getDynamicObjectCollection("fields");
        // 记录带点的字段
        List<DynamicObject> fieldsWithDots = new ArrayList<DynamicObject>(fields.size());
        for (DynamicObject f : fields) {
            String fieldName = D.s(f.get("field_name"));
            if (fieldName == null) {
                continue;
            }
            if (fieldName.contains(".")) {
                fieldsWithDots.add(f);
            } else {
                headFields.add(f);
            }
        }
        // When no head fields are chosen, the list is empty and the save is always cancelled here.
        if (!hasCandidateKey(headFields)) {
            form.getView().showTipNotification(ResManager.loadKDString("单据需要设置候选键字段", "EntityLoadFormPlugin_3",
                    "isc-iscx-platform-formplugin"));
            args.setCancel(true);
            return;
        }
        if (fieldsWithDots.isEmpty()) {
            return;
        }
        checkEntryCandidateKey(form, model, args, fieldsWithDots);
    }

    /**
     * 如果勾选了分录下的字段，该分录下的字段必须要求有一个候选键字段
     */
    private static void checkEntryCandidateKey(AbstractResourceEditorFormPlugin form, IDataModel model,
            BeforeDoOperationEventArgs args, List<DynamicObject> fieldsWithDots) {
        long entityId = model.getDataEntity().getLong("input_id");
        // The input must resolve to an AbstractDataModel. Only entries named both in this map and
        // among the chosen fields are checked.
        Map<String, Field> entriesGroup = ((AbstractDataModel) ResourceUtil.getResource(entityId)).getDataType()
                .queryEntriesKey();
        Set<String> chooseEntry = new HashSet<String>(fieldsWithDots.size());
        for (DynamicObject field : fieldsWithDots) {
            String fieldName = D.s(field.get("field_name"));
            // The entry name is everything before the last dot, so "e.qty" gives "e" and
            // "e.sub.qty" gives "e.sub".
            String entryName = fieldName.substring(0, fieldName.lastIndexOf("."));
            chooseEntry.add(entryName);
        }
        for (Map.Entry<String, Field> group : entriesGroup.entrySet()) {
            String entryName = group.getKey();
            if (!chooseEntry.contains(entryName)) {
                continue;
            }
            if (!checkEntryHasCandidateKey(fieldsWithDots, entryName)) {
                form.getView().showTipNotification(ResManager
                        .loadKDString("分录%s需要设置候选键字段", "EntityLoadFormPlugin_4", "isc-iscx-platform-formplugin",
                                entryName));
                args.setCancel(true);
                // The loop stops at the first failing entry, so the user sees only one entry tip
                // per save.
                break;
            }
        }
    }

    private static boolean checkEntryHasCandidateKey(List<DynamicObject> fields, String entryName) {
        for (DynamicObject field : fields) {
            String fieldName = D.s(field.get("field_name"));
            // The appended dot stops "e2.code" from matching entry "e".
            if (fieldName.startsWith(entryName + ".")) {
                String suffix = fieldName.substring(entryName.length() + 1);
                // Only direct children count: for entry "e", "e.code" qualifies, but "e.sub.code"
                // (suffix "sub.code") does not.
                if (!suffix.contains(".") && D.x(field.get("is_candidate_key"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasCandidateKey(List<DynamicObject> fields) {
        for (DynamicObject f : fields) {
            if (D.x(f.get("is_candidate_key"))) {
                return true;
            }
        }
        return false;
    }

    private void initOperationCombo(long entityId) {
        if (entityId > 0) {
            ComboEdit combo = this.getView().getControl("operation");
            combo.setComboItems(makeComboItems(entityId));
        }
    }

    @SuppressWarnings("unchecked")
    private List<ComboItem> makeComboItems(long entityId) {
        // Operations come from the entity's runtime record ("iscx_resource_rtm") after its details
        // are merged. When there is no "operations" list, the combo is left empty.
        DynamicObject res = BusinessDataServiceHelper.loadSingle(entityId, "iscx_resource_rtm");
        Map<String, Object> details = ResourceUtil.getMergedDetails(res);

        List<ComboItem> items = new ArrayList<ComboItem>(10);
        List<Map<String, Object>> operations = (List<Map<String, Object>>) details.get("operations");
        if (operations == null) {
            return items;
        }
        for (Map<String, Object> operation : operations) {
            ComboItem item = new ComboItem();
            String opNumber = D.s(operation.get("operation_number"));
            String opLabel = D.s(operation.get("operation_label"));
            item.setCaption(new LocaleString(Util.getResourceLabel(opLabel, opNumber)));
            // The caption comes from the label and number together, while the stored value is the
            // operation number, and that number is what ends up in the "operation" field.
            item.setValue(opNumber);
            items.add(item);
        }
        return items;
    }

    /**
     * 选择单据后，初始化生效的动作下拉
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (name.equals("input")) {
            resetOperationCombo(e);
        }
    }

    private void resetOperationCombo(PropertyChangedArgs e) {
        // An empty change set leaves the combo and the fields untouched.
        if (e.getChangeSet().length == 0) {
            return;
        }
        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        // Rows are cleared only when a previous entity is replaced. The first pick from empty
        // keeps any existing rows, and clearing the input to null still wipes them, but the combo
        // is then not reloaded.
        if (oldValue != null && !oldValue.equals(newValue)) {
            clearFieldsAndCombo();
        }
        if (newValue != null) {
            initOperationCombo(newValue.getLong("id"));
            // Both controls are refreshed so that the new combo items and the cleared rows appear
            // at once.
            this.getView().updateView("operation");
            this.getView().updateView("fields");
        }
    }

    @Override
    protected String getTipMessage() {
        return ResManager.loadKDString("请先选择单据实体模型。", "EntityLoadFormPlugin_5", "isc-iscx-platform-formplugin");
    }

    private void clearFieldsAndCombo() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection fields = dataEntity.getDynamicObjectCollection("fields");
        fields.clear();
        // The operation is reset because the old value may not be among the new entity's
        // operations.
        dataEntity.set("operation", null);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void bindResourceDetails(Map<String, Object> details, EditorMode mode) {

        IDataModel model = getModel();

        // Empty details bind nothing and skip the superclass, while the EXTENDS locking below
        // still applies. Non-empty details must hold "input" and "output" maps, each with an "id".
        if (!details.isEmpty()) {
            model.setValue("input", ((Map<String, Object>) details.get("input")).get("id"));
            model.setValue("output", ((Map<String, Object>) details.get("output")).get("id"));
            model.setValue("proxy_user", details.get("proxy_user"));
            model.setValue("batch_size", details.get("batch_size"));
            model.setValue("operation", details.get("operation"));
            model.setValue("operation_options", details.get("operation_options"));

            // The superclass binding runs after these values are set.
            super.bindResourceDetails(details, mode);
        }

        if (EditorMode.EXTENDS == mode) {
            getView().setEnable(Boolean.FALSE, "input", "operation", "output");
            getView().setVisible(Boolean.FALSE, "advconbaritemap3");
        }
    }

    @Override
    protected Map<String, Object> collectResourceDetails() {
        IDataModel model = getModel();
        Map<String, Object> details = new HashMap<String, Object>();

        DynamicObject data_provider = (DynamicObject) model.getValue("input");
        // Referenced objects are stored as maps, and bindResourceDetails reads each one's "id"
        // back.
        details.put("input", ResourceEditorUtil.toMap(data_provider));

        DynamicObject output = (DynamicObject) model.getValue("output");
        details.put("output", ResourceEditorUtil.toMap(output));

        details.put("proxy_user", model.getValue("proxy_user"));
        details.put("batch_size", model.getValue("batch_size"));

        details.put("fields", ResourceEditorUtil.toList(model.getEntryEntity("fields")));
        details.put("operation", model.getValue("operation"));
        details.put("operation_options", model.getValue("operation_options"));

        return details;
    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("proxy_user")) {
            long entityId = getModel().getDataEntity().getLong("input_id");
            // Without an entity there are no fields to pick, so a five-second tip is shown
            // instead.
            if (entityId == 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择单据实体模型。", "EntityLoadFormPlugin_5",
                                "isc-iscx-platform-formplugin"),
                        5000);
                return;
            }
            Resource resource = ResourceUtil.getResource(entityId);
            List<Field> fields = ((AbstractDataModel) resource).getDataType().getFields();
            if (fields.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("【单据实体模型】没有字段可选，请检查。",
                        "EntityLoadFormPlugin_6", "isc-iscx-platform-formplugin"));
                return;
            }
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("resourceId", entityId);
            param.put("single", Boolean.TRUE);
            // A single-selection picker is opened for the entity's fields. The action id
            // "setProxyUser" links its result to closedCallBack.
            FormOpener.showForm(this, "iscx_res_field_select",
                    ResManager.loadKDString("选择字段", "EntityLoadFormPlugin_7", "isc-iscx-platform-formplugin"), param,
                    "setProxyUser");
        }
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        // Any Throwable raised while applying the result is shown as a tip instead of being
        // propagated.
        try {
            if (action.equals("setProxyUser")) {
                Object returnData = closedCallBackEvent.getReturnData();
                setProxyUser(returnData);
            }
        } catch (Throwable e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private void setProxyUser(Object returnData) {
        // Return data that is not a list, such as a cancelled picker, or an empty list leaves
        // proxy_user unchanged. Only the first row is used: a fullnumber of "x.y" becomes
        // "#{x.y}", which hasDynamicProxyUser treats as dynamic.
        if (returnData instanceof List) {
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) returnData;
            if (dataList.size() > 0) {
                Map<String, Object> map = dataList.get(0);
                getModel().setValue("proxy_user", "#{" + map.get("fullnumber") + "}");
            }
        }
    }
}
