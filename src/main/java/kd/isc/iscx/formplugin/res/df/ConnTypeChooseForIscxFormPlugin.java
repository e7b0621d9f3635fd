/*
 * Extends the base connection-type chooser so that, after the base operation handling, exactly one
 * selected row in the list control is turned into a return map for the parent view. The map holds
 * the row's number, name and primary key, the remark loaded from the isc_connection_type record,
 * and a newly generated long id. The form then closes; any other selection count raises a business
 * exception.
 */
package kd.isc.iscx.formplugin.res.df;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.id.IDService;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.dc.ConnectionTypeChooseFormPlugin;

/**
 * @Description 数据流业务插件-选择连接类型-逻辑处理
 */
public class ConnTypeChooseForIscxFormPlugin extends ConnectionTypeChooseFormPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// 保证基类原有的逻辑勿动
		super.afterDoOperation(args);
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
		if (listSelectedRowCollection.size() == 1) {
			// 只允许选择一种连接类型
			ListSelectedRow row = listSelectedRowCollection.get(0);
			Map<String, Object> returnDatas = this.getView().getFormShowParameter().getCustomParams();
			// 仅用于连接选择返回的数据和需要的数据bean转换
			returnDatas.put("connector_number", row.getNumber());
			returnDatas.put("connector_name", row.getName());
			Object primaryKeyValue = row.getPrimaryKeyValue();
			returnDatas.put("connector_type", primaryKeyValue);
			// The list row does not carry the remark, so it is loaded from isc_connection_type by
			// the row's primary key, with only the remark field requested.
			returnDatas.put("connector_remark",
					BusinessDataServiceHelper.loadSingle(primaryKeyValue, "isc_connection_type", "remark")
							.getString("remark"));
			// 附上所需要的ID生成
			returnDatas.put("id", IDService.get().genLongId());
			this.getView().returnDataToParent(returnDatas);
			this.getView().close();
		} else {
			// Both zero rows and several rows end here, so nothing is returned to the parent and
			// the form stays open.
			throw new KDBizException(ResManager.loadKDString("请选择一种连接类型。", "ConnTypeChooseForIscxFormPlugin_0",
					"isc-iscx-platform-formplugin"));
		}
	}

}
