/*
 * Builds the text of a GraphQL mutation, APPROVE_MEMBER_PAYMENT, that calls approveMemberPayment
 * and asks for the resulting payment contingencies, cart, shipping addresses and buyer. get
 * supplies the fixed operation header with its variable declarations and the opening of the call.
 * getMutation joins these, optionally extends both with funding-option variables, and appends the
 * fixed arguments and the selection set. The class keeps no state beyond its single instance, and
 * getMutation returns the same text for the same inputs.
 */
package com.paypal.pyplcheckout.services.queries;

import i.d0.j_2;

/**
 * Final with a private constructor, so INSTANCE is the only object. With no fields, calls from
 * several threads do not share any data.
 */
public final class ApproveMemberPaymentQuery {

    public static final ApproveMemberPaymentQuery INSTANCE = new ApproveMemberPaymentQuery();

    private ApproveMemberPaymentQuery() {}

    /**
     * Returns queryVariableStart + queryVariableEnd + a newline + the fixed rest. The two booleans
     * only choose whether the funding-option variables are declared and passed. The ids themselves
     * never appear in the text, only the references $primaryFundingOptionId and
     * $secondaryFundingOptionIds, whose values are supplied as request variables.
     */
    public final String getMutation(
        boolean primaryFundingOptionId, boolean secondaryFundingOptionIds,
        String queryVariableStart, String queryVariableEnd) {
        // The start collects variable declarations and the end collects the matching arguments.
        // Extending both together keeps every added argument pointing at a declared variable.
        String localQueryVariableStart = queryVariableStart;
        String localQueryVariableEnd = queryVariableEnd;
        // Each flag appends to both halves at once. With both false the halves pass through
        // unchanged. With primary only, the header gains '$primaryFundingOptionId: String' right
        // after its trailing indentation, and the call gains 'primaryFundingOptionId:
        // $primaryFundingOptionId,' just after 'approveMemberPayment ('. No separator is added, so
        // with both flags the two declarations follow each other directly, and so do the two
        // arguments after the comma.
        if (primaryFundingOptionId) {
            localQueryVariableStart = localQueryVariableStart + "$primaryFundingOptionId: String";
            localQueryVariableEnd = localQueryVariableEnd + "primaryFundingOptionId: $primaryFundingOptionId,";
        }
        // [String!] declares a list whose items are non-null strings; the list itself may be left
        // out.
        if (secondaryFundingOptionIds) {
            localQueryVariableStart = localQueryVariableStart + "$secondaryFundingOptionIds: [String!]";
            localQueryVariableEnd = localQueryVariableEnd + "secondaryFundingOptionIds: $secondaryFundingOptionIds,";
        }
        // The fixed rest passes four more arguments, token, selectedAddressId,
        // preferredFundingOptionId and setStickyFiRequired, each referring to a variable declared
        // in the header from get. It then closes the argument list and opens the selection set;
        // the comma after the last argument is accepted because GraphQL treats commas as
        // whitespace. The selection covers paymentContingencies (3-D Secure data, card and CVV
        // checks, SEPA mandate, bank-account consent and balance), the cart with its addresses,
        // amount breakdown and items, the stored shippingAddresses and the buyer. The last two
        // closing braces end the selection and the operation.
        return localQueryVariableStart + localQueryVariableEnd + "\n" //NON-NLS
            + "                    token: $token, \n" //NON-NLS
            + "                    selectedAddressId: $selectedAddressId, \n" //NON-NLS
            + "                    preferredFundingOptionId: $preferredFundingOptionId,\n" //NON-NLS
            + "                    setStickyFiRequired: $setStickyFiRequired,\n" //NON-NLS
            + "                ) { \n" //NON-NLS
            + "                    paymentContingencies {\n" //NON-NLS
            + "                        threeDomainSecure {\n" //NON-NLS
            + "                          status\n" //NON-NLS
            + "                          encryptedId\n" //NON-NLS
            + "                          redirectUrl {\n" //NON-NLS
            + "                              href\n" //NON-NLS
            + "                           }\n" //NON-NLS
            + "                           method\n" //NON-NLS
            + "                           parameter\n" //NON-NLS
            + "                           experience\n" //NON-NLS
            + "                        }\n" //NON-NLS
            + "                        threeDSContingencyData {\n" //NON-NLS
            + "                            name\n" //NON-NLS
            + "                            causeName\n" //NON-NLS
            + "                            resolution {\n" //NON-NLS
            + "                                type\n" //NON-NLS
            + "                                resolutionName\n" //NON-NLS
            + "                                paymentCard {\n" //NON-NLS
            + "                                    id\n" //NON-NLS
            + "                                    type\n" //NON-NLS
            + "                                    number\n" //NON-NLS
            + "                                    encryptedNumber\n" //NON-NLS
            + "                                    bankIdentificationNumber\n" //NON-NLS
            + "                                    billingAddress { \n" //NON-NLS
            + "                                        country\n" //NON-NLS
            + "                                        fullAddress\n" //NON-NLS
            + "                                    }\n" //NON-NLS
            + "                                    expireYear\n" //NON-NLS
            + "                                    expireMonth\n" //NON-NLS
            + "                                    currencyCode\n" //NON-NLS
            + "                                    cardProductClass\n" //NON-NLS
            + "                                    partialFpan\n" //NON-NLS
            + "                                } \n" //NON-NLS
            + "                                contingencyContext {\n" //NON-NLS
            + "                                    source\n" //NON-NLS
            + "                                    reason\n" //NON-NLS
            + "                                    referenceId\n" //NON-NLS
            + "                                    deviceDataCollectionUrl {\n" //NON-NLS
            + "                                        href\n" //NON-NLS
            + "                                    } \n" //NON-NLS
            + "                                    jwtSpecification { \n" //NON-NLS
            + "                                        jwtIssuer\n" //NON-NLS
            + "                                        jwtOrgUnitId\n" //NON-NLS
            + "                                        type\n" //NON-NLS
            + "                                        jwtDuration\n" //NON-NLS
            + "                                    }\n" //NON-NLS
            + "                                }\n" //NON-NLS
            + "                            }\n" //NON-NLS
            + "                        }\n" //NON-NLS
            + "                        confirmCreditCardCvvData {\n" //NON-NLS
            + "                            lastFourDigits\n" //NON-NLS
            + "                        }\n" //NON-NLS
            + "                        sepaMandateAcceptanceNeeded {\n" //NON-NLS
            + "                            id\n" //NON-NLS
            + "                        }\n" //NON-NLS
            + "                        needConsentForBankAccountInfoRetrieval {\n" //NON-NLS
            + "                            encryptedId\n" //NON-NLS
            + "                        }\n" //NON-NLS
            + "                        needRealTimeBalanceForBankAccount {\n" //NON-NLS
            + "                            encryptedId\n" //NON-NLS
            + "                        }\n" //NON-NLS
            + "                    }\n" //NON-NLS
            + "                    cart {\n" //NON-NLS
            + "                        cartId\n" //NON-NLS
            + "                        paymentId\n" //NON-NLS
            + "                        billingToken\n" //NON-NLS
            + "                        intent\n" //NON-NLS
            + "                        returnUrl {\n" //NON-NLS
            + "                            href\n" //NON-NLS
            + "                        }\n" //NON-NLS
            + "                        shippingAddress {\n" //NON-NLS
            + "                            firstName\n" //NON-NLS
            + "                            lastName\n" //NON-NLS
            + "                            line1\n" //NON-NLS
            + "                            line2\n" //NON-NLS
            + "                            city\n" //NON-NLS
            + "                            state\n" //NON-NLS
            + "                            postalCode\n" //NON-NLS
            + "                            country\n" //NON-NLS
            + "                        }\n" //NON-NLS
            + "                        billingAddress {\n" //NON-NLS
            + "                            firstName\n" //NON-NLS
            + "                            lastName\n" //NON-NLS
            + "                            line1\n" //NON-NLS
            + "                            line2\n" //NON-NLS
            + "                            city\n" //NON-NLS
            + "                            state\n" //NON-NLS
            + "                            postalCode\n" //NON-NLS
            + "                            country\n" //NON-NLS
            + "                        }\n" //NON-NLS
            + "                        amounts {\n" //NON-NLS
            + "                            discount {\n" //NON-NLS
            + "                                currencyCode\n" //NON-NLS
            + "                                currencyValue\n" //NON-NLS
            + "                            }\n" //NON-NLS
            + "                            handlingFee {\n" //NON-NLS
            + "                                currencyCode\n" //NON-NLS
            + "                                currencyValue\n" //NON-NLS
            + "                            }\n" //NON-NLS
            + "                            insurance {\n" //NON-NLS
            + "                                currencyCode\n" //NON-NLS
            + "                                currencyValue\n" //NON-NLS
            + "                            }\n" //NON-NLS
            + "                            shipping {\n" //NON-NLS
            + "                                currencyCode\n" //NON-NLS
            + "                                currencyValue\n" //NON-NLS
            + "                            }\n" //NON-NLS
            + "                            shippingAndHandling {\n" //NON-NLS
            + "                                currencyCode\n" //NON-NLS
            + "                                currencyValue\n" //NON-NLS
            + "                            }\n" //NON-NLS
            + "                            shippingDiscount {\n" //NON-NLS
            + "                                currencyCode\n" //NON-NLS
            + "                                currencyValue\n" //NON-NLS
            + "                            }\n" //NON-NLS
            + "                            subtotal {\n" //NON-NLS
            + "                                currencyCode\n" //NON-NLS
            + "                                currencyValue\n" //NON-NLS
            + "                            }\n" //NON-NLS
            + "                            tax {\n" //NON-NLS
            + "                                currencyCode\n" //NON-NLS
            + "                                currencyValue\n" //NON-NLS
            + "                            }\n" //NON-NLS
            + "                            total {\n" //NON-NLS
            + "                                currencyCode\n" //NON-NLS
            + "                                currencyValue\n" //NON-NLS
            + "                            }\n" //NON-NLS
            + "                        }\n" //NON-NLS
            + "                        items {\n" //NON-NLS
            + "                            description\n" //NON-NLS
            + "                            name\n" //NON-NLS
            + "                            quantity\n" //NON-NLS
            + "                            unitPrice {\n" //NON-NLS
            + "                                currencyCode\n" //NON-NLS
            + "                                currencyValue\n" //NON-NLS
            + "                            }\n" //NON-NLS
            + "                            total {\n" //NON-NLS
            + "                                currencyCode\n" //NON-NLS
            + "                                currencyValue\n" //NON-NLS
            + "                            }\n" //NON-NLS
            + "                            sku\n" //NON-NLS
            + "                            itemOptionSelections {\n" //NON-NLS
            + "                                name\n" //NON-NLS
            + "                                description\n" //NON-NLS
            + "                            }\n" //NON-NLS
            + "                        }\n" //NON-NLS
            + "                        total {\n" //NON-NLS
            + "                            currencyCode\n" //NON-NLS
            + "                            currencyValue\n" //NON-NLS
            + "                        }\n" //NON-NLS
            + "                    }\n" //NON-NLS
            + "                    shippingAddresses {\n" //NON-NLS
            + "                        isPrimary\n" //NON-NLS
            + "                        addressId\n" //NON-NLS
            + "                        line1\n" //NON-NLS
            + "      \t                line2\n" //NON-NLS
            + "                        city\n" //NON-NLS
            + "                        state\n" //NON-NLS
            + "                        postalCode\n" //NON-NLS
            + "                        country\n" //NON-NLS
            + "                        fullAddress\n" //NON-NLS
            + "                        isSelected\n" //NON-NLS
            + "                    }       \n" //NON-NLS
            + "                    buyer {\n" //NON-NLS
            + "                        userId\n" //NON-NLS
            + "                        email {\n" //NON-NLS
            + "                            stringValue\n" //NON-NLS
            + "                        }\n" //NON-NLS
            + "                        name {\n" //NON-NLS
            + "                            givenName\n" //NON-NLS
            + "                            middleName\n" //NON-NLS
            + "                            familyName\n" //NON-NLS
            + "                        }\n" //NON-NLS
            + "                        addresses {\n" //NON-NLS
            + "                            fullAddress\n" //NON-NLS
            + "                        }\n" //NON-NLS
            + "                        phones {\n" //NON-NLS
            + "                            number\n" //NON-NLS
            + "                        }\n" //NON-NLS
            + "                    }\n" //NON-NLS
            + "                }\n" //NON-NLS
            + "            } \n" //NON-NLS
            + "        ";
    }

    /**
     * Supplies the header, which declares $token as required (String!) along with three optional
     * variables. It also supplies the end text, which closes the declaration list, opens the
     * operation body and starts the approveMemberPayment argument list. Both pieces end in
     * indentation, so whatever getMutation appends continues on the same line.
     */
    public final String get(boolean hasPrimary, boolean hasSecondary) {
        // The leading newline and the indentation are only whitespace to GraphQL. For example,
        // get(false, false) produces a mutation with four variables and four arguments, and
        // get(true, true) produces six of each. The assembled text is passed through j_2.f, and
        // get returns what that call returns.
        return j_2.f(getMutation(hasPrimary, hasSecondary,
            "\n            mutation APPROVE_MEMBER_PAYMENT(\n" //NON-NLS
            + "                $token: String!\n" //NON-NLS
            + "                $selectedAddressId: String\n" //NON-NLS
            + "                $preferredFundingOptionId: String\n" //NON-NLS
            + "                $setStickyFiRequired: Boolean\n" //NON-NLS
            + "            ",
            "\n" //NON-NLS
            + "            ) {\n" //NON-NLS
            + "                approveMemberPayment (\n" //NON-NLS
            + "            "));
    }
}
