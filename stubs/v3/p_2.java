// Stand-in for the outside (obfuscated) class that ProviderSupplier mode 1 reads: a flag `n` and a
// startable part `e`. Nothing in the app builds that mode; this only lets the file compile.
package v3;

public class p_2 {
    public boolean n;
    public Thread e;
}
