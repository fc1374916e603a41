package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.au.AuthorizationObjectAssembler;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ws1.authorization.devel.UsernameUtil;
import de.vw.exam.shared.ws1.browser.UserBrowserTO;

/**
 * Utility-Klasse zum Abruf von Usernamen
 */
public class UserNameBuilder {

    private UserNameBuilder() {
    }

    /**
     * Drückt einen gegebenen Benutzernamen als Vor- und Nachname aus.
     *
     * @param lastWriteBy Benutzername
     * @return Vor- und Nachname als String
     */
    public static String getLastWriteByFullname(String lastWriteBy) {
        // A known user is shown with the full name built from the user TO.
        XmAuthUserPO userPO = AuthModelHolder.getAuthAccess().findUserByName(lastWriteBy, null);
        if (userPO != null) {
            UserBrowserTO userTO = AuthorizationObjectAssembler.assembleAUUserTO(userPO);
            return UsernameUtil.getFullName(userTO);
        }

        // An unknown user falls back to the given name, passed through StringUtil.nonNull.
        return StringUtil.nonNull(lastWriteBy);
    }
}
