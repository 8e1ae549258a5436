/*
 * Checks the models with hand-built JSON and parcels. A second answer for a known institution id
 * updates the one shared HCInstitution, and recipients made from equal roles are equal. A service
 * team keeps its fields through a parcel, and a profile builds roles from a status that names them
 * without types.
 */
package com.seldeno.messenger.data.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The models as the server's answers and the screens' hand-overs fill them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelsTest {
    @Test
    public void aLaterAnswerUpdatesTheKnownInstitutionAndEqualRecipientsAreOne() throws Exception {
        HCInstitution first = HCInstitution.addInstitution(new JSONObject("{\"id\":\"models-test\",\"name\":\"Mercy\",\"is_sso_enabled\":false}"));
        HCInstitution again = HCInstitution.addInstitution(new JSONObject("{\"id\":\"models-test\",\"name\":\"Mercy General\",\"is_sso_enabled\":true}"));
        // assertSame, not assertEquals: the second answer must update the first object, so anyone
        // holding it sees the new name and SSO setting.
        assertSame(first, again);
        assertEquals("Mercy General", HCInstitution.getInstitution("models-test").getName());
        assertTrue(HCInstitution.getInstitution("models-test").isSSOEnabled());

        String role = "{\"_id\":\"r-1\",\"description\":\"Cardiology On Call\"}";
        Set<HCRecipient> recipients = new HashSet<>();
        recipients.add(HCRecipient.from(new HCRole(new JSONObject(role))));
        recipients.add(HCRecipient.from(new HCRole(new JSONObject(role))));
        // Two roles parsed separately from the same JSON must give recipients equal in both equals
        // and hashCode, or the HashSet would hold two.
        assertEquals(1, recipients.size());
    }

    @Test
    public void aServiceTeamKeepsItsTagThroughAParcel() {
        HCServiceTeams team = new HCServiceTeams();
        team.setId("st-1");
        team.setDescription("Sepsis Alerts");
        team.setTag("sepsis");
        team.setRoleType("integrated");
        Parcel parcel = Parcel.obtain();
        team.writeToParcel(parcel, 0);
        // Rewinds before reading; otherwise createFromParcel would start at the end of the written
        // data.
        parcel.setDataPosition(0);
        HCServiceTeams copy = HCServiceTeams.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("sepsis", copy.getTag());
        assertEquals("integrated", copy.getRoleType());
    }

    @Test
    public void aProfileStatusWithoutRoleTypesStillListsItsRoles() throws Exception {
        HCProfile profile = new HCProfile(new JSONObject("{\"_id\":\"u-x\",\"status\":{\"r\":[\"Cardiology On Call\",\"Rapid Response\"]}}"));
        List<HCRole> roles = profile.getRoles();
        assertEquals(2, roles.size());
        assertEquals("Rapid Response", roles.get(1).getName());
        // With no role types in the status, a role's type is the empty string rather than null.
        assertEquals("", roles.get(1).getType());
    }
}
