package unnamed;

/**
 * Stand-in for the licence server's client (the server can't be had here). check() always
 * refuses: it returns null, and NeutronMP.checkLicenseOrExit then ends the process.
 */
public class LicenseChecker
{
    public Object check()
    {
        return null;
    }
}
