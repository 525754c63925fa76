// Stand-in for the outside (obfuscated) class that ProviderSupplier mode 2 reads: it holds a
// Context `P_3`. Nothing in the app builds that mode; this only lets the file compile.
package w2;

import android.content.Context;

public class r_2 {
    public Context P_3;
}
