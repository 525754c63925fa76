package camera.control;

import java.util.List;

/** Receives the outcome that {@link RequestTask} kind 0 delivers: a result list or an error. */
public interface ScanRequest {
    void onResult(List results);

    void onError(Throwable error);
}
