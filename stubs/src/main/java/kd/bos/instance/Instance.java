// Stand-in of the host platform (kd.bos.*): the id of this running server instance (one per JVM).
package kd.bos.instance;

import java.util.UUID;

public class Instance {

    private static final String INSTANCE_ID = "instance-" + UUID.randomUUID();

    public static String getInstanceId() {
        return INSTANCE_ID;
    }
}
