<?xml version="1.0" encoding="UTF-8"?>
<!-- Dashboard HTML of aggregated XML reports: per period, one row per report with its target,
     benchmark, profile, score, rule result counts and failed rules. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8"/>
	<xsl:variable name="categories" select="('pass', 'fail', 'error', 'unknown', 'notapplicable', 'notchecked')"/>

	<xsl:template match="/dashboard">
		<html>
			<head><title>Assessment Dashboard</title></head>
			<body>
				<h1>Assessment Dashboard</h1>
				<p>Period width: <xsl:value-of select="@period"/>; reports: <xsl:value-of select="count(period/report)"/></p>
				<xsl:for-each select="period">
					<h2>Period <xsl:value-of select="@start"/> to <xsl:value-of select="@end"/></h2>
					<table border="1">
						<tr><th>Target</th><th>Address</th><th>Benchmark</th><th>Version</th><th>Profile</th><th>End Time</th><th>Score</th>
							<th>Pass</th><th>Fail</th><th>Error</th><th>Unknown</th><th>Not Applicable</th><th>Not Checked</th><th>Failed Rules</th></tr>
						<xsl:for-each select="report">
							<xsl:variable name="report" select="."/>
							<tr>
								<td><xsl:value-of select="@target"/></td>
								<td><xsl:value-of select="@address"/></td>
								<td><xsl:value-of select="@title"/> (<xsl:value-of select="@benchmark"/>)</td>
								<td><xsl:value-of select="@version"/></td>
								<td><xsl:value-of select="@profile-title"/> (<xsl:value-of select="@profile"/>)</td>
								<td><xsl:value-of select="@end-time"/></td>
								<td><xsl:value-of select="if (@score castable as xs:double) then format-number(xs:double(@score), '0.00') else @score"
									xmlns:xs="http://www.w3.org/2001/XMLSchema"/></td>
								<xsl:for-each select="$categories">
									<xsl:variable name="category" select="."/>
									<td><xsl:value-of select="count($report/rule[@result = $category])"/></td>
								</xsl:for-each>
								<td><xsl:value-of select="rule[@result = 'fail']/@title" separator="; "/></td>
							</tr>
						</xsl:for-each>
					</table>
				</xsl:for-each>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
