/*
 * Builds the list of dashboard widgets for the current user: count tiles with a percentage bar,
 * bar and line charts, and pie charts. Each widget is filled with counts from the certificate
 * service, and each tile also carries a prefilled certificate search. getSummary first stores the
 * overall certificate total and the username to filter by in fields. It then builds a settings
 * object in code and calls the matching builder for each enabled flag. Every builder reads those
 * fields, and the order of the checks in getSummary fixes the order of the returned list.
 */
package com.misario.pki.certman.service;

import com.misario.pki.certman.model.certs.CertificateSearch;
import com.misario.pki.certman.model.dashboard.DashboardSettings;
import com.misario.pki.certman.model.dashboard.DashboardWidget;
import com.misario.pki.certman.utils.UserUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DashboardService
{
	@Autowired
	private CertificateService certificateService;

	/**
	 * These fields are set by getSummary, one call at a time, and read by every widget method, so
	 * a widget built without getSummary running first sees stale or unset values.
	 */
	private int totalNumberOfCerts;
	private String loggedInUsername;
	private DashboardSettings settings;

	/**
	 * Synchronized because the fields written here belong to one shared service bean; without it,
	 * concurrent requests could overwrite each other's username and total between these writes and
	 * the builders that read them.
	 */
	public synchronized ArrayList<DashboardWidget> getSummary()
	{
		// The total is fetched without a username, so each tile's percentage is measured against
		// every certificate in the repository, even when the tile's own count is limited to one
		// user.
		totalNumberOfCerts = (int)certificateService.getTotalNumberOfCerts();
		loggedInUsername = UserUtils.GetLoggedInUsername();
		if (UserUtils.LoggedInUserIsAdmin())
		{
			// For an admin the username field is null, and that null is what each counting call
			// receives in place of a username.
			loggedInUsername = null;
		}

		ArrayList<DashboardWidget> widgets = new ArrayList<>();

		settings = getDashboardSettings();
		if (settings.getShowCertsExpiringIn7Days())
		{
			widgets.add(getShowCertsExpiringinNext7Days());
		}

		if (settings.getShowCertsExpiringIn30Days())
		{
			widgets.add(getShowCertsExpiringinNext30Days());
		}

		if (settings.getShowAllCerts()){
			widgets.add(getShowAllCertsWidget());
		}

		if (settings.getShowAllActiveCerts()){
			widgets.add(getShowAllActiveCertsWidget());
		}

		if (settings.getShowAllRevokedCerts()){
			widgets.add(getShowAllRevokedCertsWidget());
		}

		if (settings.getShowAllExpiredCerts()){
			widgets.add(getShowAllExpiredCertsWidget());
		}

		if (settings.getShowCertsByAlg()){
			widgets.add(getShowCertsByAlgorithm());
		}

		if (settings.getShowCertsByHash()){
			widgets.add(getShowCertsByHash());
		}

		if (settings.getShowCertsByKeySize()){
			widgets.add(getShowCertsByKeySize());
		}

		if (settings.getShowCertsIssuedMonthly()){
			widgets.add(getShowCertsIssuedByMonth());
		}

		if (settings.getShowCertsExpiringWeekly()){
			widgets.add(getShowCertsExpiringByMonth());
		}

		if (settings.getShowCertsByIssuers()){
			widgets.add(getShowCertsByCA());
		}

		return widgets;
	}

	/**
	 * Builds the settings in code instead of loading them. Eight flags are set to true. The
	 * expired-count, key-size, monthly-issue and weekly-expiry flags keep whatever the
	 * DashboardSettings constructor gives them, and that decides whether those four widgets
	 * appear.
	 */
	DashboardSettings getDashboardSettings()
	{
		// Load the dashboard settings
		DashboardSettings settings = new DashboardSettings();
		settings.setShowAllCerts(true);
		settings.setShowAllActiveCerts(true);
		settings.setShowAllRevokedCerts(true);
		settings.setShowCertsExpiringIn30Days(true);
		settings.setShowCertsExpiringIn7Days(true);
		settings.setShowCertsByAlg(true);
		settings.setShowCertsByHash(true);
		settings.setShowCertsByIssuers(true);

		return settings;
	}

	DashboardWidget getShowAllCertsWidget() {
		DashboardWidget widget = new DashboardWidget();
		widget.setName("Show All Certs");
		widget.setType(DashboardWidget.WIDGET_TYPE_VALUE);
		widget.setProgressColour(DashboardWidget.WIDGET_COLOUR_SUCCESS);
		widget.setDisplayText("Total Certificates");
		widget.setHelperText("This includes all certificates in the repository");
		widget.setPercentage(100);
		// The percentage is fixed at 100 because the value is the total itself, and the attached
		// CertificateSearch has no criteria set.
		widget.setValue(totalNumberOfCerts);
		widget.setSearch(new CertificateSearch());
		return widget;
	}

	DashboardWidget getShowAllExpiredCertsWidget() {
		DashboardWidget widget = new DashboardWidget();
		widget.setName("Show Expired Certs");
		widget.setType(DashboardWidget.WIDGET_TYPE_VALUE);
		widget.setProgressColour(DashboardWidget.WIDGET_COLOUR_SUCCESS);
		widget.setDisplayText("Expired Certificates");
		widget.setHelperText("This includes all expired certificates");
		int numExpiredCerts = certificateService.getNumExpiredCerts(loggedInUsername);
		widget.setValue(numExpiredCerts);
		double percentage = 0;
		// The result is rounded with Math.rint, which rounds exact halves to the even neighbour: 3
		// expired out of 7 gives 42.857, shown as 43. A total of 0 leaves the percentage at 0
		// rather than dividing by zero.
		if (totalNumberOfCerts > 0) {
			percentage = ((double)numExpiredCerts/(double)totalNumberOfCerts) * 100D;
		}
		widget.setPercentage((int)Math.rint(percentage));
		CertificateSearch search = new CertificateSearch();
		// The search covers validity end dates from the epoch up to the moment the widget is
		// built, which is every certificate already expired.
		search.setValidToFrom(new Date(0));
		search.setValidToTo(new Date());
		widget.setSearch(search);
		return widget;
	}

	DashboardWidget getShowAllActiveCertsWidget() {
		DashboardWidget widget = new DashboardWidget();
		widget.setName("Show Active Certs");
		widget.setType(DashboardWidget.WIDGET_TYPE_VALUE);
		widget.setProgressColour(DashboardWidget.WIDGET_COLOUR_SUCCESS);
		widget.setDisplayText("Active Certificates");
		widget.setHelperText("This includes only active (time valid, not revoked and not renewed) certificates");
		int numActiveCerts = (int)certificateService.getTotalNumberOfActiveCerts(loggedInUsername);
		widget.setValue(numActiveCerts);
		double percentage = 0;
		if (totalNumberOfCerts > 0) {
			percentage = ((double)numActiveCerts / (double)totalNumberOfCerts) * 100D;
		}
		widget.setPercentage((int)Math.rint(percentage));
		CertificateSearch search = new CertificateSearch();
		// The active and revoked tiles attach a search by status string only, with no date bounds.
		search.setStatus("active");
		widget.setSearch(search);
		return widget;
	}

	DashboardWidget getShowAllRevokedCertsWidget() {
		DashboardWidget widget = new DashboardWidget();
		widget.setName("Show Revoked Certs");
		widget.setType(DashboardWidget.WIDGET_TYPE_VALUE);
		widget.setProgressColour(DashboardWidget.WIDGET_COLOUR_PRIMARY);
		widget.setDisplayText("Revoked Certificates");
		widget.setHelperText("This includes only revoked certificates that are still time valid");
		int numRevokedCerts = (int)certificateService.getTotalNumberOfRevokedCerts(loggedInUsername);
		widget.setValue(numRevokedCerts);
		double percentage = 0;
		if (totalNumberOfCerts > 0) {
			percentage = ((double)numRevokedCerts/(double)totalNumberOfCerts) * 100D;
		}
		widget.setPercentage((int)Math.rint(percentage));
		CertificateSearch search = new CertificateSearch();
		search.setStatus("revoked");
		widget.setSearch(search);
		return widget;
	}

	/**
	 * Shared by the 7-day and 30-day tiles. It counts certificates expiring between now and now
	 * plus days, and it keeps the caller's colour unless that count is zero.
	 */
	DashboardWidget getShowCertsExpiringinNextDays(int days, String colour) {
		DashboardWidget widget = new DashboardWidget();
		widget.setName("Show Certs Expiring in Days");
		widget.setType(DashboardWidget.WIDGET_TYPE_VALUE);
		widget.setColour(colour);
		widget.setProgressColour(DashboardWidget.WIDGET_COLOUR_PRIMARY);
		widget.setDisplayText("Expiring in the next " + days + " days");
		widget.setHelperText("This shows all active certificates expiring in the next " + days + " days");
		Date today = new Date();
		Date nextNDays = DateUtils.addDays(new Date(), days);

		int numCerts = certificateService.getNumCertsExpiringBetween(today, nextNDays, loggedInUsername);
		// A zero count replaces the passed colour with WIDGET_COLOUR_NONE, so an empty 7-day tile
		// is not shown in the danger colour.
		if(numCerts == 0){
			widget.setColour(DashboardWidget.WIDGET_COLOUR_NONE);
		}

		widget.setValue(numCerts);
		double percentage = 0;
		if (totalNumberOfCerts > 0) {
			percentage = ((double)numCerts/(double)totalNumberOfCerts) * 100D;
		}
		widget.setPercentage((int)Math.rint(percentage));
		CertificateSearch search = new CertificateSearch();
		// The search is built from fresh clock reads over the same number of days, and it adds the
		// active status filter, which the count call above takes no argument for.
		search.setValidToFrom(new Date());
		search.setValidToTo(Date.from(Instant.now().plus(days, ChronoUnit.DAYS)));
		search.setStatus("active");
		widget.setSearch(search);
		return widget;
	}

	DashboardWidget getShowCertsExpiringinNext7Days() {
		return getShowCertsExpiringinNextDays(7, DashboardWidget.WIDGET_COLOUR_DANGER);
	}

	DashboardWidget getShowCertsExpiringinNext30Days() {
		return getShowCertsExpiringinNextDays(30, DashboardWidget.WIDGET_COLOUR_INFO);
	}

	DashboardWidget getShowCertsIssuedByMonth() {
		DashboardWidget widget = new DashboardWidget();
		widget.setName("Show Certs Issued By Month");
		widget.setDisplayText("Certificates Issued By Month");
		widget.setType(DashboardWidget.WIDGET_TYPE_BAR_CHART);
		widget.setSize(6);
		widget.setHelperText("This shows all certificates issued by month, spanning the last 12 months");

		// calculate the issue numbers by month, spanning the last 12 months
		int[] data = new int[12];
		String[] labels = new String[12];
		// Starting eleven months back and moving one month per pass gives twelve buckets that end
		// with the current month. If the current month is March, the labels run from April of the
		// previous year to March.
		LocalDate date = LocalDate.now().minusMonths(11);
		for(int i = 0; i<12; i++) {
			labels[i] = date.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
			LocalDate firstDayOfMonth = date.with(TemporalAdjusters.firstDayOfMonth());
			Date firstDate = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());

			LocalDate lastDayOfMonth = date.with(TemporalAdjusters.lastDayOfMonth());
			// Both bounds are midnight in the system time zone: the start of the month and the end
			// of its last day.
			Date lastDate = Date.from(lastDayOfMonth.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());

			data[i] = certificateService.getNumCertsIssuedBetween(firstDate, lastDate, loggedInUsername);
			date = date.plusMonths(1);
		}

		widget.setDataPoints(data);
		widget.setDataLabels(labels);

		return widget;
	}

	DashboardWidget getShowCertsExpiringByMonth() {
		DashboardWidget widget = new DashboardWidget();
		widget.setName("Show Certs Expiring Next 6 Months");
		widget.setDisplayText("Certificates Expiring Next 6 Months");
		widget.setType(DashboardWidget.WIDGET_TYPE_LINE_CHART);
		widget.setSize(6);
		widget.setHelperText("This shows all certificates expiring by week, spanning the last 6 months");

		// calculate the expiry numbers by week, starting one week ago and spanning 26 weeks
		int[] data = new int[26];
		String[] labels = new String[26];
		// The first bucket starts seven days before today, so the chart shows the week just past
		// followed by 25 upcoming weeks.
		LocalDate date = LocalDate.now().minusDays(7);
		int weekCount = 0;
		// i takes the values 0, 7, ..., 175, which is 26 passes and matches the 26-slot arrays;
		// weekCount, not i, indexes those arrays.
		for(int i = 0; i<182; i+=7) {
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd LLLL yyyy");
			date.format(formatter);
			labels[weekCount] = date.format(formatter);

			Date firstDate = Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());

			// minusDays(-7) moves forward seven days, so each bucket runs from midnight on its
			// label date to midnight a week later, in the system time zone.
			Date lastDate = Date.from(date.minusDays(-7).atStartOfDay(ZoneId.systemDefault()).toInstant());

			data[weekCount] = certificateService.getNumCertsExpiringBetween(firstDate, lastDate, loggedInUsername);
			date = date.plusDays(7);
			weekCount++;
		}

		widget.setDataPoints(data);
		widget.setDataLabels(labels);

		return widget;
	}

	DashboardWidget getShowCertsByAlgorithm() {
		DashboardWidget widget = new DashboardWidget();
		widget.setName("Show Certs Issued By Algorithm");
		widget.setDisplayText("Algorithms used by Certificates");
		widget.setType(DashboardWidget.WIDGET_TYPE_PIE_CHART);
		widget.setSize(3);
		widget.setHelperText("This shows all certificates issued by their algorithm");

		int[] data = new int[5];
		String[] labels = {
				"RSA",
				"ECC",
				"ML-DSA-44",
				"ML-DSA-65",
				"ML-DSA-87",
		};

		// Labels and counts are paired by index. The ECC label counts certificates that the
		// service is asked about under the algorithm name ECDSA.
		data[0] = certificateService.getNumActiveCertsByAlgorithm("RSA", loggedInUsername);
		data[1] = certificateService.getNumActiveCertsByAlgorithm("ECDSA", loggedInUsername);
		data[2] = certificateService.getNumActiveCertsByAlgorithm("ML-DSA-44", loggedInUsername);
		data[3] = certificateService.getNumActiveCertsByAlgorithm("ML-DSA-65", loggedInUsername);
		data[4] = certificateService.getNumActiveCertsByAlgorithm("ML-DSA-87", loggedInUsername);

		widget.setDataPoints(data);
		widget.setDataLabels(labels);

		return widget;
	}

	DashboardWidget getShowCertsByHash() {
		DashboardWidget widget = new DashboardWidget();
		widget.setName("Show Certs Issued By Hash Algorithm");
		widget.setDisplayText("Hash algorithms used by Certificates");
		widget.setType(DashboardWidget.WIDGET_TYPE_PIE_CHART);
		widget.setSize(3);
		widget.setHelperText("This shows all certificates issued by their hash algorithm");

		int[] data = new int[9];
		String[] labels = {"MD5", "SHA-1", "SHA-256", "SHA-384", "SHA-512", "SHA3-256", "SHA3-384", "SHA3-512", "NoHash"};

		// The nine hash names are passed exactly as they are labelled, including NoHash, so each
		// slice's label is also its query string.
		data[0] = certificateService.getNumActiveCertsByHash("MD5", loggedInUsername);
		data[1] = certificateService.getNumActiveCertsByHash("SHA-1", loggedInUsername);
		data[2] = certificateService.getNumActiveCertsByHash("SHA-256", loggedInUsername);
		data[3] = certificateService.getNumActiveCertsByHash("SHA-384", loggedInUsername);
		data[4] = certificateService.getNumActiveCertsByHash("SHA-512", loggedInUsername);
		data[5] = certificateService.getNumActiveCertsByHash("SHA3-256", loggedInUsername);
		data[6] = certificateService.getNumActiveCertsByHash("SHA3-384", loggedInUsername);
		data[7] = certificateService.getNumActiveCertsByHash("SHA3-512", loggedInUsername);
		data[8] = certificateService.getNumActiveCertsByHash("NoHash", loggedInUsername);

		widget.setDataPoints(data);
		widget.setDataLabels(labels);

		return widget;
	}

	DashboardWidget getShowCertsByKeySize() {
		DashboardWidget widget = new DashboardWidget();
		widget.setName("Show Certs Issued By Key Size");
		widget.setDisplayText("Key sizes used by Certificates");
		widget.setType(DashboardWidget.WIDGET_TYPE_PIE_CHART);
		widget.setSize(3);
		widget.setHelperText("This shows all certificates issued by their key size");

		int[] data = new int[7];
		String[] labels = {
				"RSA 1024",
				"RSA 2048",
				"RSA 3072",
				"RSA 4096",
				"ML-DSA-44 (1312)",
				"ML-DSA-65 (1952)",
				"ML-DSA-87 (2592)"
		};
		// The four RSA slices query by key size as a string. The ML-DSA slices reuse the
		// per-algorithm counts, so they equal slots 2 to 4 of the algorithm chart, and the numbers
		// in their labels are fixed text.
		data[0] = certificateService.getNumActiveCertsByKeySize("1024", loggedInUsername);
		data[1] = certificateService.getNumActiveCertsByKeySize("2048", loggedInUsername);
		data[2] = certificateService.getNumActiveCertsByKeySize("3072", loggedInUsername);
		data[3] = certificateService.getNumActiveCertsByKeySize("4096", loggedInUsername);
		data[4] = certificateService.getNumActiveCertsByAlgorithm("ML-DSA-44", loggedInUsername);
		data[5] = certificateService.getNumActiveCertsByAlgorithm("ML-DSA-65", loggedInUsername);
		data[6] = certificateService.getNumActiveCertsByAlgorithm("ML-DSA-87", loggedInUsername);

		widget.setDataPoints(data);
		widget.setDataLabels(labels);

		return widget;
	}

	DashboardWidget getShowCertsByCA() {
		DashboardWidget widget = new DashboardWidget();
		widget.setName("Show Certs Issued By CA");
		widget.setDisplayText("Certificates by CA");
		widget.setType(DashboardWidget.WIDGET_TYPE_BAR_CHART);
		widget.setSize(12);
		widget.setHelperText("This shows all certificates by their CA");

		// The issuer list is fetched without the user filter, but each issuer is then counted with
		// it, so a user's chart can show issuers with a count of zero. An empty list yields empty
		// arrays.
		List<String> issuers = certificateService.getIssuers();

		int[] data = new int[issuers.size()];
		String[] labels = new String[issuers.size()];
		int issuerNum = 0;
		// issuerNum keeps data and labels aligned with the order of the issuer list.
		for(var issuer : issuers){
			data[issuerNum] = certificateService.getNumActiveCertsByIssuer(issuer, loggedInUsername);
			labels[issuerNum] = issuer;
			issuerNum++;
		}

		widget.setDataPoints(data);
		widget.setDataLabels(labels);

		return widget;
	}
}
