/*
 * Checks SMBHelper's static domain-controller handling against the controller on the loopback
 * address. It covers choosing a controller, reading its address, port and 8-byte challenge,
 * checking logons, and mapping NT status codes to messages. Each test calls setDC first, because
 * the controller is shared static state.
 */
package sk.garlator.ntlm.jcifs.jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jcifs.smb.NtStatus;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;

import org.junit.Test;

/**
 * SMBHelper against the Samba controller on 127.0.0.1.
 */
public class SMBHelperTest
{
    @Test
    public void domainControllerChecksLogons() throws Exception
    {
        assertTrue(SMBHelper.setDC("127.0.0.1"));
        assertEquals("127.0.0.1", SMBHelper.getDC().getHostAddress());
        // The port is the NetBIOS session port constant.
        assertEquals(SMBHelper.NETBIOS_SSN, SMBHelper.getDCPort());
        assertEquals(8, SMBHelper.getDCChallenge().length);

        // A good logon returns normally; a refused one throws SmbException with the logon-failure
        // status, and getErrorMessage gives text for it that mentions the password.
        SMBHelper.doDCLogon(new NtlmPasswordAuthentication("CORP", "jdoe", "Secret-123"));
        try
        {
            SMBHelper.doDCLogon(new NtlmPasswordAuthentication("CORP", "jdoe", "wrong-password"));
            fail("logon with a wrong password");
        }
        catch (SmbException e)
        {
            assertEquals(NtStatus.NT_STATUS_LOGON_FAILURE, e.getNtStatus());
            assertTrue(SMBHelper.getErrorMessage(e.getNtStatus()).contains("password"));
        }
        // A status code with no known meaning has no message.
        assertNull(SMBHelper.getErrorMessage(12345));
    }

    @Test
    public void controllerThatDoesNotAnswerKeepsThePreviousOne() throws Exception
    {
        assertTrue(SMBHelper.setDC("127.0.0.1"));
        // A controller that does not answer is refused with false and the earlier one kept.
        assertFalse(SMBHelper.setDC("127.0.0.2"));
        assertEquals("127.0.0.1", SMBHelper.getDC().getHostAddress());
        // null goes back to the one found on this machine: none, in a loopback-only namespace
        assertTrue(SMBHelper.setDC(null));
        assertNull(SMBHelper.getDC());
        // With no controller the port reads as -1.
        assertEquals(-1, SMBHelper.getDCPort());
    }
}
