// Stand-in of the host platform (kd.bos.*): hears a progress bar asking for progress.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
