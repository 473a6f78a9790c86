/*
 * Binds the shared base data props to the measure unit entity bd_measureunits.
 */
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BaseDataSchema;

public class MeasureUnitSchema extends BaseDataSchema {

    public MeasureUnitSchema() {
        super("bd_measureunits");
    }

}
