/*
 * Behaves like VaultSaveStateReporter and always reports VAULTSAVE; a test can use it where a
 * second, separate reporter instance of that mode is needed.
 */
package com.dorverix.jxworkbench;

/**
 * A simple class to report on the state of passwords etc. - used by the
 * test suite to verify what mode the Load/Save has been invoked in.
 *
 */

class VaultSaveStateReporterAlt implements JXWSaveLoadTemplate.PasswordStateReporter
{
    /**
     * Kept for the owning test; the answer returned does not depend on it.
     */
    final JXWSaveLoadTemplateTest test;

    VaultSaveStateReporterAlt(JXWSaveLoadTemplateTest test)
    {
        this.test = test;
    }


    public JXWSaveLoadTemplate.PwdHandling getPasswordHandling()
    {
        return JXWSaveLoadTemplate.PwdHandling.VAULTSAVE;
    }
}
