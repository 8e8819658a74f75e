/*
 * Checks that User equality and hash code ignore the platform ID set by setBelnovelUserID, while a
 * change in any one of org, user or token makes two users unequal.
 */
package com.belnovel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class UserTest {

    @Test
    public void usersAreEqualOnOrgUserAndTokenOnly() {
        User user = new User("org-1", "user-1", "token-1");
        User same = new User("org-1", "user-1", "token-1");
        same.setBelnovelUserID("bu-1");
        assertEquals(user, same);
        assertEquals(user.hashCode(), same.hashCode());
        assertNotEquals(user, new User("org-2", "user-1", "token-1"));
        assertNotEquals(user, new User("org-1", "user-2", "token-1"));
        assertNotEquals(user, new User("org-1", "user-1", "token-2"));
    }
}
