/*
 * Checks CPF validation: both the formatted and the bare digit forms pass. Changing the last
 * digit, or swapping two body digits, makes the number fail.
 */
package com.dalmeria.inevent.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CPFHelperTest {

    @Test
    public void checkDigitsDecideTheCpf() {
        assertTrue(CPFHelper.isCpfValid("529.982.247-25"));
        assertTrue(CPFHelper.isCpfValid("52998224725"));
        assertFalse(CPFHelper.isCpfValid("529.982.247-26"));
        assertFalse(CPFHelper.isCpfValid("529.982.274-25"));
    }
}
