/*
 * Checks the bill validator only through its JSON output. bill() builds a validator from a bill id
 * and a pay id and returns the flags and fields it reports. Each test changes one digit or one
 * prefix of otherwise valid ids and asserts which flags flip. This shows which part of the input
 * each check digit covers and how the pay id is normalised.
 */
package ir.zenmelio.fiberman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ir.zenmelio.fiberman.attr.Functions.BillValidator;

import org.json.JSONObject;
import org.junit.Test;

public class BillValidatorTest {

    private static JSONObject bill(String billId, String payId) {
        return new BillValidator().withBillId(billId).withPayId(payId).toJson();
    }

    @Test
    public void eachCheckDigitGuardsItsOwnPart() throws Exception {
        JSONObject valid = bill("1234567890125", "12000202");
        assertTrue(valid.getBoolean("validateBillID") && valid.getBoolean("validatePayID") && valid.getBoolean("validateContactedBillPayID"));

        // Changing only the last digit of the bill id fails the bill check, while the pay id check
        // on the same pay id still passes.
        JSONObject wrongBill = bill("1234567890124", "12000202");
        assertFalse(wrongBill.getBoolean("validateBillID"));
        assertTrue(wrongBill.getBoolean("validatePayID"));
        JSONObject wrongPay = bill("1234567890125", "12000212");
        assertFalse(wrongPay.getBoolean("validatePayID"));
        // Changing the pay id's last digit leaves the second-to-last digit intact, and the
        // combined check over both ids catches it.
        assertFalse(bill("1234567890125", "12000203").getBoolean("validateContactedBillPayID"));
    }

    @Test
    public void thePayIdLosesItsLeadingZerosAndAnUnknownTypeStaysUnnamed() throws Exception {
        // The three leading zeros are stripped, so the reported pay id equals the valid "12000202"
        // from the first test.
        assertEquals("12000202", bill("1234567890125", "00012000202").getString("payID"));
        assertEquals("نا مشخص", bill("1122334456699", "3512376").getString("billType"));
    }

    @Test
    public void aPayIdWithNoAmountLeftIsInvalid() throws Exception {
        // After its leading zeros are stripped, this pay id is too short to hold an amount, so the
        // pay check fails even though the bill id is valid.
        JSONObject bill = bill("1234567890125", "000012345");
        assertTrue(bill.getBoolean("validateBillID"));
        assertFalse(bill.getBoolean("validatePayID"));
    }
}
