/*
 * Reports the logged-in user's name and admin status from the Spring Security context, falling
 * back to "system" or false, and tests two users for a shared team id.
 */
package com.misario.pki.certman.utils;

import com.misario.pki.certman.model.users.CertManUser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class UserUtils {

  public static String GetLoggedInUsername()
  {
    try
    {
      Authentication auth = SecurityContextHolder.getContext().getAuthentication();
      // A missing authentication, like any failure reading the context, yields "system" rather
      // than null.
      if (auth == null)
      {
        return "system";
      }
      return auth.getName();
    }
    catch (Exception e)
    {
      return "system";
    }
  }
  
  public static boolean LoggedInUserIsAdmin()
  {
    try {
      Authentication auth = SecurityContextHolder.getContext().getAuthentication();
      if (auth == null)
      {
        return false;
      }
      // Every granted authority is checked
      for (GrantedAuthority ga : auth.getAuthorities()) {
        // The role name is matched without regard to case, so "role_admin" also counts; any
        // exception ends the check as false.
        if (ga.getAuthority().compareToIgnoreCase("ROLE_ADMIN") == 0)
        {
          return true;
        }
      }
    } catch (Exception e){}
    return false;
  }

  public static boolean ShareAnyTeam(CertManUser user1, CertManUser user2)
  {
    String[] user1TeamIds = user1.getTeamsIds();
    String[] user2TeamIds = user2.getTeamsIds();

    // A null or empty team list on either side means no shared team.
    if (user1TeamIds == null || user1TeamIds.length == 0 || user2TeamIds == null || user2TeamIds.length == 0)
    {
      return false;
    }

    // A set of the first user's ids lets one pass over the second list decide; ["a","b"] and
    // ["c","b"] match at "b".
    Set<String> teamsOfUser1 = new HashSet<String>(Arrays.asList(user1TeamIds));

    for (String teamId : user2TeamIds)
    {
      if (teamsOfUser1.contains(teamId))
      {
        return true;
      }
    }

    return false;
  }
}
