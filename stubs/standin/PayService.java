// Stand-in for the payment service (the billing SDK that VipActivity's purchase goes through).
// It takes no money and always answers "unpaid"; only a test's own call to answerPaidForTest(true)
// makes it answer "paid" (the switch is static: a test that sets it resets it afterwards).
package standin;

public final class PayService {
    public interface PayCallback {
        void onPayResult(boolean paid);
    }

    private static boolean answerPaid = false;

    /** For tests only: what the next payments answer. */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /** Answers at once, on the caller's thread. */
    public static void pay(String vipType, PayCallback callback) {
        callback.onPayResult(answerPaid);
    }
}
