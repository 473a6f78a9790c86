// Stand-in of the host platform (kd.bos.*): one row of an import into a form, after it was imported.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class ImportDataEventArgs {

    private final Map<String, Object> sourceData;

    public ImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
