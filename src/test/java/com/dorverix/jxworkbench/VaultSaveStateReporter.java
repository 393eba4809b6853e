/*
 * Test reporter that always answers VAULTSAVE when asked how passwords are handled, so a test can
 * run JXWSaveLoadTemplate in vault mode.
 */
package com.dorverix.jxworkbench;

/**
 * A simple class to report on the state of passwords etc. - used by the
 * test suite to verify what mode the Load/Save has been invoked in.
 *
 */

class VaultSaveStateReporter implements JXWSaveLoadTemplate.PasswordStateReporter
{
    VaultSaveStateReporter(JXWSaveLoadTemplateTest test)
    {
        this.test = test;
    }

    /**
     * Kept for the owning test; the answer returned does not depend on it.
     */
    final JXWSaveLoadTemplateTest test;

    public JXWSaveLoadTemplate.PwdHandling getPasswordHandling()
    {
        return JXWSaveLoadTemplate.PwdHandling.VAULTSAVE;
    }
}
