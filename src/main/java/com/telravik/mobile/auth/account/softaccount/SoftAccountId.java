/*
 * Marks the id of a soft account, an account that has not been healed up into a full one.
 */
package com.telravik.mobile.auth.account.softaccount;

public interface SoftAccountId {
}
