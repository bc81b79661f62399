/*
 * Drives the edit form that maps a project's budget entries to values of a chosen mapping
 * dimension. The dimension record in mappingdim becomes the single allowed type of the multi-type
 * field mappingdimtype. Each entry row holds a mappingvalue of that type plus its display name.
 * Changing the dimension or the project while rows exist asks for confirmation, and the page cache
 * keeps the previous dimension, project and org ids so confirmCallBack can either clear the rows
 * or restore the earlier values. Value pickers open as multi-select, and closedCallBack spreads
 * the picked records over the current row and new rows inserted below it.
 */
package kd.pmgt.pmco.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmco.formplugin.base.AbstractPmcoBillPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 项目预算项映射 插件
 */
public class ProBudgetMappingEditPlugin extends AbstractPmcoBillPlugin {
    private static final Log logger = LogFactory.getLog(ProBudgetMappingEditPlugin.class);
    /**
     * Page-cache key for the previous dimension id, stored by propertyChanged before it asks and
     * read back if the user does not confirm.
     */
    private static final String PAGE_CACHE_MAPPING_DIM_ID = "mappingdimid";
    /**
     * The previous and the chosen project ids are stored together just before the project confirm
     * box opens.
     */
    private static final String PAGE_CACHE_OLD_PROJECT_ID = "old_projectId";
    private static final String PAGE_CACHE_NEW_PROJECT_ID = "new_projectId";
    /**
     * Org id used to restore org when a project switch is cancelled; it is refreshed after binding
     * and after project changes that need no confirmation.
     */
    private static final String PAGE_CACHE_OLD_ORG_ID = "old_orgId";

    /**
     * Hooks this plugin to the picker-open event of the project, budget and mapping-value fields;
     * each control is null-checked, so an absent control is simply not hooked.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit projectEdit = this.getControl("project");
        if (projectEdit != null) {
            projectEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit proBudgetEdit = this.getControl("probudget");
        if (proBudgetEdit != null) {
            proBudgetEdit.addBeforeF7SelectListener(this);
        }
        ItemClassEdit mappingValueEdit = this.getControl("mappingvalue");
        if (mappingValueEdit != null) {
            mappingValueEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Records the org loaded with the bill so a cancelled project switch can put it back.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        if (org != null){
            getPageCache().put(PAGE_CACHE_OLD_ORG_ID,org.getPkValue().toString());
        }
    }

    /**
     * After load, rebuilds the type field from the stored dimension and completes the entry rows.
     * A row whose mappingvalue is unresolved is reloaded by id; a resolved row gets its name
     * copied into mappingname.
     */
    @Override
    public void afterLoadData(EventObject e) {
        DynamicObject newMappingDim = (DynamicObject)this.getModel().getValue("mappingdim");
        this.setBudgetMappingType(newMappingDim);
        this.getView().updateView("mappingdimtype");
        DynamicObjectCollection budgetMappingEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject budgetMappingEntity : budgetMappingEntities) {
            DynamicObject mappingValue = budgetMappingEntity.getDynamicObject("mappingvalue");
            if (mappingValue == null){
                // The raw stored id is looked up in the entity whose key is the dimension's
                // number, because the value's type depends on the dimension.
                long mappingValueId = budgetMappingEntity.getLong("mappingvalue_id");
                DynamicObject mappingValueObject = BusinessDataServiceHelper.loadSingle(mappingValueId, newMappingDim.getString("number"));
                budgetMappingEntity.set("mappingvalue",mappingValueObject);
            }else{
                // The name is read through the entity type's own name property, so it works
                // whatever field the chosen base data uses for its name.
                budgetMappingEntity.set("mappingname", mappingValue.get(((BasedataEntityType)mappingValue.getDynamicObjectType()).getNameProperty()));
            }
        }
        this.getView().updateView("entryentity");
    }

    /**
     * Sets up the pickers for mapping values and budget entries; other fields fall through the
     * switch unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        super.beforeF7Select(args);
        String key = args.getProperty().getName();
        ListShowParameter parameter = (ListShowParameter)args.getFormShowParameter();
        QFilter selectedFilter;
        switch (key) {
            case "mappingvalue":
                // 设置为多选控件，一次选择多行
                DynamicObjectCollection mappingEntry = this.getModel().getEntryEntity("entryentity");
                // Collects the ids of values already used in any row and excludes them from the
                // picker. Example: rows holding ids 5 and 8 yield the filter id not in {5, 8}.
                Set<Long> mappingValueIdSet = mappingEntry.stream().filter(dyn ->
                            dyn.getDynamicObject("mappingvalue") != null
                        ).map(dyn ->
                            dyn.getDynamicObject("mappingvalue").getLong("id")
                        ).collect(Collectors.toSet());
                parameter.setMultiSelect(true);
                selectedFilter = new QFilter("id", "not in", mappingValueIdSet);
                parameter.getListFilterParameter().getQFilters().add(selectedFilter);
                // The action id mappingvalue routes the picked rows to closedCallBack.
                parameter.setCloseCallBack(new CloseCallBack(this,"mappingvalue"));
                break;
            case "probudget":
                DynamicObject project = (DynamicObject)this.getModel().getValue("project");
                // Without a project there is nothing to filter by, so opening is cancelled with a
                // tip.
                if (project == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择项目。", "ProBudgetMappingEditPlugin_0", "pmgt-pmco-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {
                    QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
                    // Only this project's budget entries whose budgetitem is empty (0) are listed.
                    QFilter emptyBudgetItemFilter = new QFilter("budgetitem", "=", 0L);
                    parameter.getListFilterParameter().getQFilters().add(projectFilter);
                    parameter.getListFilterParameter().getQFilters().add(emptyBudgetItemFilter);
                }
        }

    }
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        int currentRowIndex;
        if ("mappingvalue".equals(e.getActionId())) {
            // This is the row that opened the picker, and the first picked value goes into it.
            currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            ListSelectedRowCollection list = (ListSelectedRowCollection)e.getReturnData();
            // Closing the picker without a choice leaves the row unchanged.
            if (list == null || list.isEmpty()) {
                return;
            }
            try {
                // The writes happen inside beginInit/endInit so they do not raise propertyChanged;
                // the name comes from the picked row instead.
                this.getModel().beginInit();
                this.getModel().setValue("mappingvalue", list.get(0).getPrimaryKeyValue(), currentRowIndex);
                this.getModel().setValue("mappingname", list.get(0).getName(), currentRowIndex);
                this.getModel().endInit();
            } catch (NullPointerException exception) {
                this.getModel().endInit();
                getView().showErrorNotification(ResManager.loadKDString("设置多类别基础资料缓存异常，请在“映射维度类型”字段下主动配置“多类别基础资料类型”。", "ProBudgetMappingEditPlugin_1", "pmgt-pmco-formplugin", new Object[0]));
                logger.error(exception);
                return;
            }

            // The current row's budget entry is copied to each new row, so all rows from one pick
            // share it.
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
            DynamicObject proBudget = rowEntity.getDynamicObject("probudget");
            this.getModel().beginInit();
            int insertIndex;
            // Each further pick goes into a new row inserted right after the previous one.
            // Example: current row 2 with three picks fills row 2 and inserts rows 3 and 4.
            if (list.size() > 1) {
                for(int i = 1; i < list.size(); ++i) {
                    insertIndex = this.getModel().insertEntryRow("entryentity", currentRowIndex + i);
                    this.getModel().setValue("mappingvalue", list.get(i).getPrimaryKeyValue(), insertIndex);
                    this.getModel().setValue("mappingname", list.get(i).getName(), insertIndex);
                    if (proBudget != null) {
                        this.getModel().setValue("probudget", proBudget, insertIndex);
                    }
                }
            }
            this.getModel().endInit();
            // One refresh runs after all the inserts, because the writes ran in init mode.
            this.getView().updateView("entryentity");
        }
        else if(StringUtils.equals(e.getActionId(), "selectPro") && e.getReturnData() != null) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            ListSelectedRow selectedRow = returnData.get(0);
            this.getModel().setValue("project", selectedRow.getPrimaryKeyValue());
        }
    }

    /**
     * Finishes the two confirm boxes raised in propertyChanged, told apart by callback id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch(callBackId){
            case "mappingdim":
                // Yes applies the new dimension, which clears all rows. Any other answer puts the
                // cached dimension back in init mode, so propertyChanged does not ask again.
                if(MessageBoxResult.Yes.equals(result)){
                    DynamicObject mappingDim = (DynamicObject)this.getModel().getValue("mappingdim");
                    this.changeMappingDim(mappingDim);
                }else{
                    String mappingDimId = getPageCache().get(PAGE_CACHE_MAPPING_DIM_ID);
                    // Nothing is restored when no previous dimension id was cached.
                    if (StringUtils.isNoneBlank(mappingDimId)){
                        this.getModel().beginInit();
                        this.getModel().setValue("mappingdim",mappingDimId);
                        this.getView().updateView("mappingdim");
                        this.getModel().endInit();
                    }
                }
                break;
            case "project":
                if(MessageBoxResult.Yes.equals(result)){
                    String newProjectId = getPageCache().get(PAGE_CACHE_NEW_PROJECT_ID);
                    String oldProjectId = getPageCache().get(PAGE_CACHE_OLD_PROJECT_ID);
                    if (StringUtils.isBlank(newProjectId)){
                        // 为空为清空，直接清空表格
                        DynamicObjectCollection budgetMappingEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                        budgetMappingEntities.clear();
                        this.getView().updateView("entryentity");
                    }else{
                        // One mapping bill per project: if a bill already exists for the new
                        // project, the old project is restored in init mode and the rows are kept;
                        // otherwise the rows are cleared.
                        QFilter qFilter = new QFilter("project", "=", Long.parseLong(newProjectId));
                        DynamicObject auditBill = BusinessDataServiceHelper.loadSingle("pmco_probudgetmapping", "id", new QFilter[]{qFilter});
                        if (auditBill != null) {
                            this.getView().showTipNotification(ResManager.loadKDString("此项目已存在项目预算项的映射数据，请在已有记录上编辑。", "ProBudgetMappingEditPlugin_2", "pmgt-pmco-formplugin", new Object[0]));
                            this.getModel().beginInit();
                            this.getModel().setValue("project",oldProjectId);
                            this.getView().updateView("project");
                            this.getModel().endInit();
                        }else{
                            DynamicObjectCollection budgetMappingEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                            budgetMappingEntities.clear();
                            this.getView().updateView("entryentity");
                        }
                    }
                }else{// 取消切换项目
                    // Cancelling restores both project and org from the cache, and org is locked
                    // when a cached org id exists.
                    String projectId = getPageCache().get(PAGE_CACHE_OLD_PROJECT_ID);
                    String orgId = getPageCache().get(PAGE_CACHE_OLD_ORG_ID);
                    this.getModel().beginInit();
                    this.getModel().setValue("project",projectId);
                    this.getModel().setValue("org",orgId);
                    if (StringUtils.isNoneBlank(orgId)){
                        this.getView().setEnable(Boolean.FALSE, new String[]{"org"});
                    }
                    this.getView().updateView("project");
                    this.getView().updateView("org");
                    this.getModel().endInit();
                }
                break;
        }
    }

    /**
     * Reacts to changes of the dimension, the project and a row's mapping value; only the first
     * entry of the change set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();
        DynamicObjectCollection budgetMappingEntities = getModel().getEntryEntity("entryentity");
        switch (propName) {
            case "mappingdim":
                // Rows exist, so the switch waits for confirmation; the old dimension id is cached
                // first so that a cancel can restore it.
                if (!budgetMappingEntities.isEmpty()){
                    if (oldValue != null) {
                        DynamicObject oldMappingDim = (DynamicObject) oldValue;
                        getPageCache().put(PAGE_CACHE_MAPPING_DIM_ID,oldMappingDim.getPkValue().toString());
                    }
                    getView().showConfirm(ResManager.loadKDString("切换维度映射将清空分录数据，请确认是否继续？", "ProBudgetMappingEditPlugin_3", "pmgt-pmco-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("mappingdim", this));
                }else{
                    // There are no rows to lose, so the new dimension is applied at once.
                    DynamicObject newMappingDim = (DynamicObject)newValue;
                    this.changeMappingDim(newMappingDim);
                }
                break;
            case "project":
                DynamicObject oldProject = (DynamicObject)oldValue;
                DynamicObject newProject = (DynamicObject)newValue;
                // Confirmation is needed only when a project is being replaced and rows exist.
                // When the project is cleared the new id is cached as null, which confirmCallBack
                // treats as clearing.
                if (oldValue != null&&!budgetMappingEntities.isEmpty()){
                    getPageCache().put(PAGE_CACHE_OLD_PROJECT_ID,oldProject.getPkValue().toString());
                    getPageCache().put(PAGE_CACHE_NEW_PROJECT_ID,newProject!=null?newProject.getPkValue().toString():null);
                    getView().showConfirm(ResManager.loadKDString("切换项目会清空预算项映射分录，是否继续？", "ProBudgetMappingEditPlugin_4", "pmgt-pmco-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("project", this));
                }else if(newValue != null) {
                    DynamicObject project = (DynamicObject) newValue;
                    QFilter qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
                    DynamicObject auditBill = BusinessDataServiceHelper.loadSingle("pmco_probudgetmapping", "id", new QFilter[]{qFilter});
                    // Another bill already maps this project if the found id differs from this
                    // bill's own id; finding this same bill's record is allowed.
                    if (auditBill != null && auditBill.getLong("id") != Long.parseLong(this.getModel().getValue("id").toString())) {
                        this.getView().showTipNotification(ResManager.loadKDString("此项目已存在项目预算项的映射数据，请在已有记录上编辑。", "ProBudgetMappingEditPlugin_2", "pmgt-pmco-formplugin", new Object[0]));
                        this.getModel().beginInit();
                        // The revert runs in init mode so this handler does not fire again for it.
                        this.getModel().setValue("project",oldProject);
                        this.getModel().endInit();
                        this.getView().updateView("project");
                    }else{
                        // Caches the current org as the value to restore if a later project switch
                        // is cancelled.
                        DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
                        if (org != null) {
                            getPageCache().put(PAGE_CACHE_OLD_ORG_ID,org.getPkValue().toString());
                        }
                    }
                }else{
                    // Same caching of the current org when the project is cleared with no rows to
                    // lose.
                    DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
                    if (org != null) {
                        getPageCache().put(PAGE_CACHE_OLD_ORG_ID,org.getPkValue().toString());
                    }
                }
                break;
            case "mappingvalue":
                // The name is written to the row whose value changed. A null value clears the name
                // as well.
                int rowIndex = changeData.getRowIndex();
                if (newValue != null) {
                    DynamicObject baseData = (DynamicObject)newValue;
                    this.getModel().setValue("mappingname", baseData.getString(((BasedataEntityType)baseData.getDynamicObjectType()).getNameProperty()), rowIndex);
                } else {
                    this.getModel().setValue("mappingvalue", null, rowIndex);
                    this.getModel().setValue("mappingname", null, rowIndex);
                }
                break;
        }

    }

    /**
     * In view, submitted or audited status the check for changed data on close is turned off, so
     * closing does not prompt; other statuses keep the check.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        BillShowParameter billShowParameter = (BillShowParameter) ((BillView) e.getSource()).getFormShowParameter();
        int billStatus = billShowParameter.getBillStatus().getValue();
        if (billStatus == BillOperationStatus.VIEW.getValue() || billStatus == BillOperationStatus.SUBMIT.getValue() || billStatus == BillOperationStatus.AUDIT.getValue()) {
            e.setCheckDataChange(false);
        }
    }

    /**
     * Applies a dimension, or its absence, to the type field, then always clears every entry row
     * and refreshes both controls.
     */
    private void changeMappingDim(DynamicObject mappingDim){
        if (mappingDim!=null){
            this.setBudgetMappingType(mappingDim);
        }else{  //若为空，清空维度字段类型
            // With no dimension, the type field loses both its options and its value.
            ItemClassTypeEdit selectDimTypeFields = this.getView().getControl("mappingdimtype");
            selectDimTypeFields.setComboItems(null);
            this.getModel().setValue("mappingdimtype",null);
        }
        DynamicObjectCollection budgetMappingEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        budgetMappingEntities.clear();
        this.getView().updateView("mappingdimtype");
        this.getView().updateView("entryentity");
    }

    /**
     * Limits the multi-type field to one option: the dimension's primary key, captioned with its
     * name. That key is also used as an entity id to fetch metadata, which becomes the field's
     * item type and sole base entity id. Example: a dimension with key X gives one combo item X
     * and sets mappingdimtype to X. A null dimension changes nothing.
     */
    private void setBudgetMappingType(DynamicObject mappingDim){
        if(mappingDim != null){
            ItemClassTypeEdit selectDimTypeFields = this.getControl("mappingdimtype");
            List<ComboItem> propertyItems = new ArrayList<>();
            List<String> baseEntityIds = new ArrayList<>();
            String baseDataValue = String.valueOf(mappingDim.getPkValue());
            ComboItem comboItem = new ComboItem();
            comboItem.setId(baseDataValue);
            comboItem.setValue(baseDataValue);
            comboItem.setCaption(new LocaleString(mappingDim.getString("name")));
            propertyItems.add(comboItem);
            baseEntityIds.add(baseDataValue);
            selectDimTypeFields.setComboItems(propertyItems);
            ItemClassTypeProp prop = (ItemClassTypeProp)selectDimTypeFields.getProperty();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(baseDataValue);
            prop.setItemType(mainEntityType);
            prop.setBaseEntityIds(baseEntityIds);
            this.getModel().setValue("mappingdimtype",baseDataValue);
        }
    }
}
