// Stand-in of the host platform (kd.bos.*): the results of all validators of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    /** The results of the validators that gave at least one message. */
    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
