package PrileZo;

/**
 * Stand-in for the licence service behind the operation coreInstallLicense (the hidden procedures
 * SYS_ActivateLicense and SYS_InstallTrialLicense). No licence service can be reached from here,
 * so it refuses every request: no key, trial or file installs a licence.
 */
public class LicenseInstaller implements RequestOperation {
    @Override
    public void execute(StatementContext context) throws QueryException {
        throw new QueryException("", "No licence can be installed: the licence service cannot be reached.");
    }
}
