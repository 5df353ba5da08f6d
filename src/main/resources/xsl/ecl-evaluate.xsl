<?xml version="1.0" encoding="UTF-8"?>
<!-- Evaluates the rule $rule-id of a tailored ECL benchmark: its ecl:check holds an XPath 2.0
     expression, evaluated with the rule as context item; its effective boolean value true is "pass",
     false "fail", a rule without one is "notchecked" ($result, when given, is taken instead). The
     rule-result is added to the TestResult and the score (passed over all rule-results, notchecked
     and error ones included, in percent) is written anew. Expressions may call XXSLT's functions
     with the prefix xxslt, e.g. xxslt:shellCommand('uname -s', 1)//l = xxslt:value('kernel'). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xs="http://www.w3.org/2001/XMLSchema"
	xmlns="http://checklists.nist.gov/xccdf/1.1" xmlns:xccdf="http://checklists.nist.gov/xccdf/1.1"
	xmlns:ecl="http://prirolio.org/ciscat/ecl" xmlns:saxon="http://saxon.sf.net/" xmlns:xxslt="java:org.prirolio.tools.ciscat.XXSLT"
	exclude-result-prefixes="xs ecl saxon xxslt">
<xsl:param name="rule-id"/>
<xsl:param name="result" select="''"/>

<xsl:template match="@*|node()"><xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy></xsl:template>

<xsl:template match="xccdf:TestResult">
	<xsl:variable name="rule" select="//xccdf:Rule[@id = $rule-id]"/>
	<xsl:variable name="outcome" select="if ($result != '') then $result
		else if (not($rule/ecl:check)) then 'notchecked'
		else $rule/(if (saxon:evaluate(string(ecl:check))) then 'pass' else 'fail')"/>
	<xsl:variable name="results" select="(xccdf:rule-result/xccdf:result/string(), $outcome)"/>
	<xsl:copy>
		<xsl:apply-templates select="@* except @end-time"/>
		<xsl:attribute name="end-time" select="current-dateTime()"/>
		<xsl:apply-templates select="node() except xccdf:score"/>
		<rule-result idref="{$rule-id}" time="{current-dateTime()}"><result><xsl:value-of select="$outcome"/></result></rule-result>
		<score><xsl:value-of select="round-half-to-even(100 * count($results[. = 'pass']) div count($results), 2)"/></score>
	</xsl:copy>
</xsl:template>
</xsl:stylesheet>
