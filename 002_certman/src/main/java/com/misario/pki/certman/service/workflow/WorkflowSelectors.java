/*
 * Builds MongoDB query criteria, plus one in-memory predicate, for picking which stored workflows
 * apply to an event. Callers combine the criteria into a query. Each scope filter treats a
 * missing, null or empty list field as applying to everyone. The DN check runs in Java, because it
 * compiles each workflow's own regular expression.
 */
package com.misario.pki.certman.service.workflow;

import com.misario.pki.certman.model.users.CertManUser;
import com.misario.pki.certman.model.workflows.Workflow;
import com.misario.pki.certman.utils.DataUtils;

import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.springframework.data.mongodb.core.query.Criteria;

public class WorkflowSelectors
{
	public static final Criteria whereEnabled = Criteria.where("enabled").is(true);

	public static Criteria whereEventIs(String event)
	{
		return Criteria.where("onAction").is(event);
	}

	/**
	 * $in matches on any overlap: a workflow with whereTeamIds [t1, t2] matches a caller passing
	 * [t2].
	 */
	public static Criteria whereMatchesTeamIds(String[] teamIds)
	{
		return new Criteria().orOperator(
				Criteria.where("whereTeamIds").exists(false),
				Criteria.where("whereTeamIds").isNullValue(),
				Criteria.where("whereTeamIds").size(0),
				Criteria.where("whereTeamIds").in((Object[]) teamIds));
	}

	/**
	 * An equality test against an array field matches when the array contains the user's id.
	 */
	public static Criteria whereMatchesUser(CertManUser user)
	{
		return new Criteria().orOperator(
				Criteria.where("whereUserIds").exists(false),
				Criteria.where("whereUserIds").isNullValue(),
				Criteria.where("whereUserIds").size(0),
				Criteria.where("whereUserIds").is(user.getId()));
	}

	public static Criteria whereMatchesIssuer(String issuerId)
	{
		return new Criteria().orOperator(
				Criteria.where("whereIssuerIds").exists(false),
				Criteria.where("whereIssuerIds").isNullValue(),
				Criteria.where("whereIssuerIds").size(0),
				Criteria.where("whereIssuerIds").is(issuerId));
	}

	public record DnRegexSelector(String dn) implements Predicate<Workflow>
	{
		@Override
		public boolean test(Workflow workflow)
		{
			// An empty or missing regex applies to every DN.
			if (DataUtils.StrIsEmpty(workflow.getWhereDnMatchesRegEx()))
			{
				return true;
			}

			// The pattern is compiled on each call, and an invalid one throws
			// PatternSyntaxException. find() matches anywhere in the DN, so "CN=web" matches
			// "CN=web01,O=Org".
			return Pattern.compile(workflow.getWhereDnMatchesRegEx()).matcher(dn).find();
		}
	}
}
