/*
 * Schema for the bd_currency entity; it declares no props of its own.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;

/**
 * 币别
 */
public class CurrencySchema extends BaseDataSchema {

    public CurrencySchema() {
        super("bd_currency");
    }
}
