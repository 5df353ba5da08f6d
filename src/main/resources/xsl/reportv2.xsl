<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML report of an assessed XCCDF 1.1 benchmark (ECL or SCAP 1.0/1.1): title, profile, target,
     score and one row per rule with its result from the last TestResult; rules not selected or not
     applicable are shown only with $includeUncheckedItems. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xccdf="http://checklists.nist.gov/xccdf/1.1"
	exclude-result-prefixes="xccdf">
<xsl:param name="includeUncheckedItems" select="false()"/>
<xsl:param name="report-kind" select="'Assessment Report'"/>
<xsl:variable name="tr" select="(//xccdf:TestResult)[last()]"/>
<xsl:variable name="profile" select="$tr/xccdf:profile/@idref"/>

<xsl:template match="/">
	<html>
		<head><title><xsl:value-of select="xccdf:Benchmark/xccdf:title[1]"/></title></head>
		<body>
			<h1><xsl:value-of select="xccdf:Benchmark/xccdf:title[1]"/></h1>
			<h2><xsl:value-of select="$report-kind"/></h2>
			<table border="1">
				<tr><th>Profile</th><td><xsl:value-of select="(//xccdf:Profile[@id = $profile]/xccdf:title[1], $profile)[1]"/></td></tr>
				<tr><th>Target</th><td><xsl:value-of select="$tr/xccdf:target[1], $tr/xccdf:target-address[1]"/></td></tr>
				<tr><th>Time</th><td><xsl:value-of select="$tr/@start-time, '-', $tr/@end-time"/></td></tr>
				<tr><th>Score</th><td id="score"><xsl:value-of select="format-number(number($tr/xccdf:score[1]), '0.00')"/></td></tr>
			</table>
			<h2>Results</h2>
			<table border="1">
				<tr><th>Rule</th><th>Title</th><th>Result</th></tr>
				<xsl:for-each select="//xccdf:Rule">
					<xsl:variable name="result" select="(($tr/xccdf:rule-result[@idref = current()/@id])[last()]/xccdf:result, 'notselected')[1]"/>
					<xsl:if test="$includeUncheckedItems or not($result = ('notselected', 'notapplicable'))">
						<tr><td><xsl:value-of select="@id"/></td><td><xsl:value-of select="xccdf:title[1]"/></td><td class="{$result}"><xsl:value-of select="$result"/></td></tr>
					</xsl:if>
				</xsl:for-each>
			</table>
		</body>
	</html>
</xsl:template>
</xsl:stylesheet>
