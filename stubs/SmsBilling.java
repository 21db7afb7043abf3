/**
 * Stand-in for the operator's SMS billing service, which cannot be reached from here. It sends
 * nothing and answers every request as unpaid; only test code may set paid.
 */
public final class SmsBilling {
    /**
     * The answer to every request; false (unpaid) unless a test sets it.
     */
    static boolean paid;

    /**
     * Asks the billing service to charge for a feature; true when paid.
     */
    public static boolean send(int featureId) {
        return paid;
    }
}
