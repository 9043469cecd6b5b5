/*
 * Checks that IabException keeps its response code in an IabResult, exposes its message text and
 * passes a given cause through unchanged.
 */
package com.nornedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class IabExceptionTest
{
    @Test
    public void aBillingErrorKeepsItsResultAndCause()
    {
        IabException anError = new IabException(7, "Item already owned");
        assertEquals(7, anError.getResult().getResponse());
        assertEquals("Item already owned", anError.getMessage());

        Exception aCause = new Exception("remote");
        assertSame(aCause, new IabException(6, "Error", aCause).getCause());
    }
}
