/*
 * Schema of the account view entity bd_accountview. On top of the base data with control strategy
 * props, it adds the account table reference, the assist accounting entry and item, and the
 * currency entry with its currency type and currency reference.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.annotation.EntityMapping;
import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.bd.model.schema.property.ParentProp;
import kd.fi.bd.model.schema.property.Prop;

@EntityMapping(typeName = "kd.fi.bd.model.entity.Account")
public class AccountSchema extends BaseDataWithCtrlStrategySchema {


    /**
     * entity is set by the superclass constructor, which runs before these field initializers, so
     * each prop here gets "bd_accountview".
     */
    public final Prop acctTable = new BaseDataProp<>(new AccountTableSchema(), entity, "accounttable");
    public final ParentProp assistAccountTypeEntry = new ParentProp(entity, "checkitementry");
    public final BaseDataProp<AssistAccountItemSchema> assistAccountItemType =
            new BaseDataProp<>(new AssistAccountItemSchema(), entity, "asstactitem");
    public final ParentProp currencyEntry = new ParentProp(entity, "currencyentry");
    /**
     * currencyEntry must stay declared above this line and acctCurrency, because initializers run
     * in declaration order; moving it lower would hand these props a null parent.
     */
    public final Prop currencyAcctType = new Prop(currencyEntry, "acctcurrency");

    public final BaseDataProp<CurrencySchema> acctCurrency = new BaseDataProp<>(new CurrencySchema(), currencyEntry, "currency");


    public AccountSchema() {
        super("bd_accountview");
    }

}
