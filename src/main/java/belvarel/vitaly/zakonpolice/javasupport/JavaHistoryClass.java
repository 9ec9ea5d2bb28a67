/*
 * Bare public-field holder with no logic; any field absent from the stored JSON stays null after
 * Gson reads it.
 */
package belvarel.vitaly.zakonpolice.javasupport;

import java.util.Date;

/**
 * The old-format history entry that was stored under SAVE_HISTORY. Gson reads it by field name, so
 * guid and dateView must keep these names; checkOldHistory moves both into HistoryClass.
 */
public class JavaHistoryClass {
    public String guid;
    public Date dateView;
}
