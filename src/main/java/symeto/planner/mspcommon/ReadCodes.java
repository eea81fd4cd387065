/*
 * Turns numeric file-read result codes into translated error text, optionally followed by the file
 * name after a translated name label.
 */
package symeto.planner.mspcommon;

import symeto.planner.R;
import symeto.planner.common.Shared;
import symeto.planner.common.Util;

public final class ReadCodes {
    
    private ReadCodes() {
    }
    /**
     * Codes -1 through -5 each have their own string resource, and any other code, including zero
     * or positive values, gets the unknown-problem message.
     */
    public static int getErrorMsgId(int code) {
        switch(code) {
            case -1:
                return R.string.file_not_found;
            case -2:
                return R.string.read_failure;
            case -4:
                return R.string.not_supported_file;
            case -5:
                return R.string.bad_file;
            case -3:
                return R.string.not_project_file;
        }
        return R.string.unknown_problem;
    }
    public static String getErrorMsg(int code, String file) {
        String msg = Util.tr(getErrorMsgId(code));
        // A null or empty file leaves only the message; otherwise the result is the message, " -
        // ", the name label, then the file.
        if (!Shared.isNullOrEmpty(file)) {
            msg += " - " + Util.trSp(R.string.name) + file;
        }
        return msg;
    }

}
