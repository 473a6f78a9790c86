/*
 * Work-task status consumer for the GL voucher cache module. `getInstance` returns the single
 * eagerly built instance but throws KDBizException while the inherited `processPipe` is still
 * null.
 */
package kd.fi.bd.indexing.integrator;

import kd.bos.exception.KDBizException;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.tasks.common.AbstractWorkTaskStatusConsumer;

public class GLCDCWorkTaskStatusHelper extends AbstractWorkTaskStatusConsumer {
        private static final GLCDCWorkTaskStatusHelper instance = new GLCDCWorkTaskStatusHelper();
        @Override
        protected CacheModule getCacheModel() {
            return CacheModule.GL_Voucher;
        }

        protected GLCDCWorkTaskStatusHelper() {
        }

        public static GLCDCWorkTaskStatusHelper getInstance() {
            if (instance.processPipe == null) {
                throw new KDBizException("GLCDCWorkTaskStatusConsumer PipeStream is null");
            }
            return instance;
        }

}
