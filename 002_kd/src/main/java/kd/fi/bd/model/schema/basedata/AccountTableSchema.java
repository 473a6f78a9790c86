/*
 * Binds the shared base data props to the account table entity bd_accounttable.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;

public class AccountTableSchema extends BaseDataSchema {

    public AccountTableSchema() {
        super("bd_accounttable");
    }
}
