<?xml version="1.0" encoding="UTF-8"?>
<!-- CSV report of an assessed XCCDF 1.1 benchmark: one row per rule (benchmark, profile, [target IP],
     [user], rule id, title, result, [rule score: its weight when passed, else 0], [remediation]), with
     a header row and a closing score row as the include* parameters ask. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xccdf="http://checklists.nist.gov/xccdf/1.1"
	xmlns:f="urn:csv" exclude-result-prefixes="f">
<xsl:output method="text"/>
<xsl:param name="includeUncheckedItems" select="false()"/>
<xsl:param name="includeRemediation" select="false()"/>
<xsl:param name="includeTargetIP" select="false()"/>
<xsl:param name="includeHeaderRow" select="false()"/>
<xsl:param name="includeUsername" select="false()"/>
<xsl:param name="includeScoring" select="true()"/>
<xsl:param name="includeRuleScoring" select="false()"/>
<xsl:variable name="tr" select="(//xccdf:TestResult)[last()]"/>

<xsl:function name="f:row">
	<xsl:param name="fields"/>
	<xsl:value-of select="concat(string-join(for $s in $fields return concat('&quot;', replace($s, '&quot;', '&quot;&quot;'), '&quot;'), ','), '&#10;')"/>
</xsl:function>

<xsl:function name="f:pick">
	<xsl:param name="wanted"/>
	<xsl:param name="fields"/>
	<xsl:sequence select="for $i in 1 to count($fields) return if ($wanted[$i]) then $fields[$i] else ()"/>
</xsl:function>

<xsl:template match="/">
	<xsl:variable name="wanted" select="(true(), true(), $includeTargetIP, $includeUsername, true(), true(), true(), $includeRuleScoring, $includeRemediation)"/>
	<xsl:if test="$includeHeaderRow">
		<xsl:value-of select="f:row(f:pick($wanted, ('Benchmark', 'Profile', 'Target IP', 'User', 'Rule ID', 'Rule Title', 'Result', 'Rule Score', 'Remediation')))"/>
	</xsl:if>
	<xsl:for-each select="//xccdf:Rule">
		<xsl:variable name="result" select="string((($tr/xccdf:rule-result[@idref = current()/@id])[last()]/xccdf:result, 'notselected')[1])"/>
		<xsl:if test="$includeUncheckedItems or not($result = ('notselected', 'notapplicable'))">
			<xsl:value-of select="f:row(f:pick($wanted, (string(/xccdf:Benchmark/xccdf:title[1]), string($tr/xccdf:profile/@idref),
				string($tr/xccdf:target-address[1]), string($tr/xccdf:identity), string(@id), normalize-space(xccdf:title[1]), $result,
				if ($result = 'pass') then string((@weight, '1')[1]) else '0', normalize-space(string-join(xccdf:fixtext | xccdf:fix, ' ')))))"/>
		</xsl:if>
	</xsl:for-each>
	<xsl:if test="$includeScoring">
		<xsl:value-of select="f:row(('Score', format-number(number($tr/xccdf:score[1]), '0.00')))"/>
	</xsl:if>
</xsl:template>
</xsl:stylesheet>
