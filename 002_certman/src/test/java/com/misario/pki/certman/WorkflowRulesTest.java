/*
 * Checks three rules using the Spring context and database that ApiTestBase provides; mongo and
 * newUser are inherited from it. The first rule is how TokenUtils fills bracketed tokens from
 * chained providers. The second is which stored workflows the WorkflowSelectors criteria and the
 * DN regex selector pick for an event. The third is which waiting approvals ApprovalService offers
 * each user. The database tests insert their own documents and remove them afterwards, so their
 * asserts see only those rows, but the team and users made for approvals stay.
 */
package com.misario.pki.certman;

import com.misario.pki.certman.model.users.CertManTeam;
import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.users.LocalUserGroups;
import com.misario.pki.certman.model.workflows.ApprovalRequest;
import com.misario.pki.certman.model.workflows.Workflow;
import com.misario.pki.certman.repositories.ApprovalRepository;
import com.misario.pki.certman.repositories.TeamsRepository;
import com.misario.pki.certman.repositories.WorkflowRepository;
import com.misario.pki.certman.service.ApprovalService;
import com.misario.pki.certman.service.workflow.WorkflowSelectors;
import com.misario.pki.certman.utils.token.TokenProvider;
import com.misario.pki.certman.utils.token.TokenUtils;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the workflow jobs rest on: which workflows an event selects, who may decide an approval, token replacement. */
class WorkflowRulesTest extends ApiTestBase {

    @Autowired WorkflowRepository workflows;
    @Autowired ApprovalRepository approvals;
    @Autowired TeamsRepository teams;
    @Autowired ApprovalService approvalService;

    @Test
    void tokenReplacement() {
        // Answers only the key certid, in any letter case, with the source value; every other key
        // gets null.
        TokenProvider<String> certId = (source, key) -> key.equalsIgnoreCase("certid") ? source : null;
        // [CertId] becomes 42; [other] gets null and is copied unchanged, and the last [ with no
        // closing bracket stays as text.
        assertEquals("id=42, [other] [", TokenUtils.replaceTokens(certId, "42", "id=[CertId], [other] ["));
        // A doubled [[ gives one literal bracket and leaves the certid] after it untouched, while
        // the second token is replaced.
        assertEquals("[certid] is 42", TokenUtils.replaceTokens(certId, "42", "[[certid] is [certid]"));
        assertEquals("[cert-id] [certid", TokenUtils.replaceTokens(certId, "42", "[cert-id] [certid"));
        // Providers are asked in order until one answers; the second answers any key.
        TokenProvider<String> chain = TokenUtils.chain(certId, (s, key) -> "second:" + key, TokenUtils.emptyTokenProvider());
        assertEquals("42 second:x", TokenUtils.replaceTokens(chain, "42", "[certid] [x]"));
        // With only the empty provider after certid, [x] disappears from the output, unlike the
        // null answer above that left [other] in place.
        assertEquals("42 ", TokenUtils.replaceTokens(TokenUtils.chain(certId, TokenUtils.emptyTokenProvider()), "42", "[certid] [x]"));
        // map applies String::length to the source first, so the provider gets 2 for "ab" and
        // answers every key with "len 2".
        assertEquals("len 2", TokenUtils.replaceTokens(TokenUtils.map(String::length, (n, key) -> "len " + n), "ab", "[any]"));
    }

    /**
     * Inserts a cert-issued workflow; a null array and an empty one are both accepted as
     * where-lists.
     */
    Workflow workflow(String name, boolean enabled, String[] teamIds, String[] userIds, String[] issuerIds, int priority) {
        Workflow w = new Workflow();
        w.setName(name);
        w.setEnabled(enabled);
        w.setOnAction(Workflow.ON_ACTION_CERT_ISSUED);
        w.setDoAction(Workflow.DO_ACTION_SEND_EMAIL);
        w.setWhereTeamIds(teamIds);
        w.setWhereUserIds(userIds);
        w.setWhereIssuerIds(issuerIds);
        w.setPriority(priority);
        return workflows.insert(w);
    }

    @Test
    void workflowSelectors() {
        // Starts from an empty collection, since the query and the count below cover every stored
        // workflow.
        workflows.deleteAll();
        String[] none = new String[0];
        // Null lists and empty lists both leave a workflow unrestricted, so "open" and "empty
        // lists" are both expected.
        workflow("open", true, null, null, null, 1);
        workflow("empty lists", true, none, none, none, 2);
        workflow("team t1, issuer i1, user u1", true, new String[]{"t1"}, new String[]{"u1", "u2"}, new String[]{"i1"}, 3);
        workflow("team t2", true, new String[]{"t2"}, null, null, 4);
        workflow("issuer i2", true, null, null, new String[]{"i2"}, 5);
        workflow("user u3", true, null, new String[]{"u3"}, null, 6);
        workflow("disabled", false, null, null, null, 7);
        CertManUser u1 = new CertManUser();
        u1.setId("u1");
        // All five conditions must hold: t0,t1 overlaps t1, u1 is in u1,u2 and the issuer is i1,
        // while the t2, i2 and u3 workflows each fail the one list they set.
        Criteria criteria = new Criteria().andOperator(WorkflowSelectors.whereEnabled, WorkflowSelectors.whereEventIs(Workflow.ON_ACTION_CERT_ISSUED),
                WorkflowSelectors.whereMatchesTeamIds(new String[]{"t0", "t1"}), WorkflowSelectors.whereMatchesUser(u1), WorkflowSelectors.whereMatchesIssuer("i1"));
        // Descending priority gives 3, 2, 1 for the three matches; "disabled" fails whereEnabled.
        List<String> names = mongo.find(Query.query(criteria).with(Sort.by(Sort.Direction.DESC, "priority")), Workflow.class).stream().map(Workflow::getName).toList();
        assertEquals(List.of("team t1, issuer i1, user u1", "empty lists", "open"), names);
        // Every workflow here is for the issued event, the disabled one included, so none answers
        // revoked.
        assertEquals(0, mongo.count(Query.query(WorkflowSelectors.whereEventIs(Workflow.ON_ACTION_CERT_REVOKED)), Workflow.class));

        Workflow dn = new Workflow();
        assertTrue(new WorkflowSelectors.DnRegexSelector("CN=a").test(dn));
        dn.setWhereDnMatchesRegEx("web\\d\\.pki");
        // Matching part of the DN is enough: web1.pki sits inside the longer DN.
        assertTrue(new WorkflowSelectors.DnRegexSelector("CN=web1.pki.test,O=Test").test(dn));
        assertFalse(new WorkflowSelectors.DnRegexSelector("CN=webx.pki.test").test(dn));
        workflows.deleteAll();
    }

    /**
     * Inserts a cert-requested approval raised now, with its requester, approver kind and the user
     * or team ids allowed to decide it.
     */
    ApprovalRequest approval(String requester, String fromType, String[] userIds, String[] teamIds, String status) {
        ApprovalRequest a = new ApprovalRequest();
        a.setRequestingUserName(requester);
        a.setApprovalFromType(fromType);
        a.setApproveUserIds(userIds);
        a.setApproveTeamIds(teamIds);
        a.setApprovedStatus(status);
        a.setOnAction(Workflow.ON_ACTION_CERT_REQUESTED);
        a.setTimeRaised(new Date());
        return approvals.insert(a);
    }

    @Test
    void approvalEligibility() {
        CertManTeam team = new CertManTeam();
        team.setName("eligible team");
        String teamId = teams.insert(team).getId();
        CertManUser member = newUser("elmember", "elmemberPw1", LocalUserGroups.USER_GROUP, teamId);
        CertManUser named = newUser("elnamed", "elnamedPw1", LocalUserGroups.USER_GROUP);
        newUser("eladmin", "eladminPw1", LocalUserGroups.ADMIN_GROUP);
        String waiting = ApprovalRequest.STATUS_AWAITING_APPROVAL;
        // Any Admin names neither users nor teams; only the admin is offered it.
        String anyAdmin = approval("elrequester", "Any Admin", null, null, waiting).getId();
        String byUser = approval("elrequester", "User", new String[]{named.getId()}, null, waiting).getId();
        String byTeam = approval("elrequester", "Team", null, new String[]{teamId}, waiting).getId();
        // The team member requested this one itself, and is not offered it even though its team
        // matches.
        String ownByMember = approval("elmember", "Team", null, new String[]{teamId}, waiting).getId();
        String decided = approval("elrequester", "User", new String[]{named.getId()}, null, ApprovalRequest.STATUS_APPROVED).getId();

        // ids keeps only these five, since other approvals may exist; the admin gets none of the
        // user or team requests, and nobody gets the approved one.
        assertEquals(List.of(anyAdmin), ids(approvalService.requestsAwaitingApprovalByUser("eladmin"), anyAdmin, byUser, byTeam, ownByMember, decided));
        assertEquals(List.of(byUser), ids(approvalService.requestsAwaitingApprovalByUser("elnamed"), anyAdmin, byUser, byTeam, ownByMember, decided));
        assertEquals(List.of(byTeam), ids(approvalService.requestsAwaitingApprovalByUser(member.getUsername()), anyAdmin, byUser, byTeam, ownByMember, decided));
        // Each entry is the username followed by a value in angle brackets, here <null>.
        assertEquals(List.of(named.getUsername() + " <null>"), approvalService.usersWhoCanApproveRequest(byUser));
        assertEquals(List.of("eligible team"), approvalService.teamsWhoCanApproveRequest(byTeam));
        approvals.deleteAll();
    }

    /** The ids among the given ones, in list order. */
    static List<String> ids(List<ApprovalRequest> list, String... ofThese) {
        // Keeps the service's order and drops ids not listed.
        List<String> wanted = List.of(ofThese);
        return list.stream().map(ApprovalRequest::getId).filter(wanted::contains).toList();
    }
}
