/*
 * Validates a bill id and a payment id with a mod-11 weighted check digit, and reports the
 * results, the bill type and the amount as a JSON object. Callers set both ids through withBillId
 * and withPayId, which return the same instance for chaining, and then call toJson; both ids must
 * be set first. Every check reverses its digits, weights them with the repeating 2 to 7 pattern,
 * sums them recursively and turns the sum into one check digit.
 */
package ir.zenmelio.fiberman.attr.Functions;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validator for Iranian bill IDs and payment IDs.
 * Checks their check digits and extracts the bill type and price when calling toJson.
 *
 */
public class BillValidator {
    String billId;
    String payId;
    /**
     * Holds the weight for each digit counted from the right, so a checksum input can have at most
     * 26 digits.
     */
    int[] weights = new int[]{2, 3, 4, 5, 6, 7, 2, 3, 4, 5, 6, 7, 2, 3, 4, 5, 6, 7, 2, 3, 4, 5, 6, 7, 2, 3};

    private String reverse(String input) {
        return new StringBuilder(input).reverse().toString();
    }

    /**
     * Adds digit i times weights[i] for each index from i up to count, one recursive call per
     * digit, so the recursion depth equals the input length.
     */
    private int getChecksumRecursively(int i, int count, String newString, Integer sum) {
        if (i == count) {
            return sum;
        } else {
            Integer current = sum += Character.getNumericValue
                    (newString.charAt(i)) * weights[i];
            return getChecksumRecursively(i + 1, count, newString, current);
        }
    }

    private int checkDigit(int sum) {
        // A remainder of 0 or 1 gives check digit 0, and any other remainder r gives 11 minus r; a
        // sum of 57 leaves 2 and gives 9.
        int remainder = sum % 11;
        return remainder < 2 ? 0 : 11 - remainder;
    }

    // Weighted checksum over the digits from right to left
    private int computeCheckDigit(String input) {
        // For 123 the reversed digits 3, 2 and 1 weigh 3*2 + 2*3 + 1*4 = 16, which leaves 5 and
        // gives check digit 6.
        return checkDigit(getChecksumRecursively(0, reverse(input).length(), reverse(input), 0));
    }

    private String trimSuffix(String input, int offset) {
        return input.substring(0, input.length() - offset);
    }

    private int charGetNumericValue(String input, int offset) {
        // The offset counts from the end, so offset 1 is the last digit and offset 2 the one
        // before it.
        return Character.getNumericValue(input.charAt(input.length() - offset));
    }

    private String getBillType(int input) {
        // Digits 1 to 6 select a label, and any other digit keeps this default.
        String billType = "نا مشخص";
        switch (input) {
            case 1:
                billType = "آب";
                break;
            case 2:
                billType = "برق";
                break;
            case 3:
                billType = "گاز";
                break;
            case 4:
                billType = "تلفن";
                break;
            case 5:
                billType = "تلفن همراه";
                break;
            case 6:
                billType = "شهرداری";
        }

        return billType;
    }

    private boolean validateBillID(String input, int checkDigit) {
        return checkDigit == computeCheckDigit(input);
    }

    private boolean validatePayID(String input, int checkDigit) {
        return checkDigit == computeCheckDigit(input);
    }

    private boolean validateContactedBillPayID(String input, int checkDigit) {
        return checkDigit == computeCheckDigit(input);
    }

    private String billPrice(String input){
        // The amount is held in thousands, so 125 becomes 125000 and is shown as 125,000 followed
        // by the rial suffix.
        return NumberFormat.getNumberInstance(Locale.US).format(
                Double.parseDouble(input) * 1000)
                + " ریال";
    }

    public BillValidator withBillId(String input) {
        billId = input;
        return this;
    }

    public BillValidator withPayId(String input) {
        // Strips leading zeros, but the lookahead keeps the last character, so 00012 becomes 12
        // and 000 becomes 0.
        payId = input.replaceFirst("^0+(?!$)", "");
        return this;
    }

    public JSONObject toJson() {
        try {
            // The last 5 pay digits are the year, the period and the two check digits, and the
            // amount comes before them; a pay id with no amount left is invalid, not cut apart.
            if (payId.length() < 6)
                return new JSONObject()
                        .put("validateBillID", validateBillID(trimSuffix(billId, 1), charGetNumericValue(billId, 1)))
                        .put("validatePayID", false)
                        .put("validateContactedBillPayID", false);
            // The bill id's last digit checks the rest of the bill id, and the pay id's
            // second-to-last digit checks the pay id without its last two digits. The pay id's
            // last digit checks the bill id joined to the pay id without that digit, and the bill
            // id's second-to-last digit is the type.
            return new JSONObject()
                    .put("validateBillID", validateBillID(trimSuffix(billId, 1), charGetNumericValue(billId, 1)))
                    .put("validatePayID", validatePayID(trimSuffix(payId, 2), charGetNumericValue(payId, 2)))
                    .put("validateContactedBillPayID",
                    validateContactedBillPayID(billId + trimSuffix(payId, 1), charGetNumericValue(payId, 1)))
                    .put("billType", getBillType(charGetNumericValue(billId, 2)))
                    .put("billTypeID", charGetNumericValue(billId, 2))
                    .put("billPrice", billPrice(trimSuffix(payId, 5)))
                    .put("billID", billId)
                    .put("payID", payId);
        } catch (JSONException e) {
            // Callers get null instead of a result when building the object fails.
            return null;
        }
    }
}
