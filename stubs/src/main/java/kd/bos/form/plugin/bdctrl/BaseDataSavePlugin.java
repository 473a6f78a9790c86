// Stand-in of the host platform (kd.bos.*): the platform's save plug-in of base data, which the project's save plug-ins extend: it registers a new row as used by its create org (its use registration).
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public class BaseDataSavePlugin extends AbstractOperationServicePlugIn {

    /** Entity -> its use registration table (the project's own DDL). */
    private static final Map<String, String> USE_REGISTRATION = Collections.singletonMap("bd_accountview", "t_bd_accountusereg");

    private final List<DynamicObject> added = new ArrayList<>();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        for (DynamicObject obj : e.getDataEntities()) {
            if (!obj.getDataEntityState().getFromDatabase()) {
                added.add(obj);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String table = USE_REGISTRATION.get(billEntityType.getName());
        if (table == null) {
            return;
        }
        Set<DynamicObject> saved = Collections.newSetFromMap(new IdentityHashMap<>());
        Collections.addAll(saved, e.getDataEntities());
        for (DynamicObject obj : added) {
            long org = obj.getLong("createorg_id");
            if (saved.contains(obj) && org != 0L) {
                DB.execute(DBRoute.of("fi"), "INSERT INTO " + table + " (fuseorgid, fdataid, fcreateorgid, fadminorgid, fctrlstrategy,"
                        + " fisassign, fassignorgid) VALUES (?, ?, ?, ?, ?, '0', 0)",
                        new Object[] {org, obj.getLong("id"), org, org, obj.getString("ctrlstrategy")});
            }
        }
    }
}
