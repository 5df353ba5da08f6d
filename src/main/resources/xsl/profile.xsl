<?xml version="1.0" encoding="UTF-8"?>
<!-- Selects the profile $profile-id of an XCCDF 1.1 benchmark (with the profiles it extends, whose
     later settings win): every Rule and Group gets @selected as the profile leaves it (false when an
     enclosing Group is not selected), and a TestResult is appended naming the profile and the target
     with one set-value per Value: the profile's set-value, else the value its refine-value selects,
     else the Value's default. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xs="http://www.w3.org/2001/XMLSchema"
	xmlns="http://checklists.nist.gov/xccdf/1.1" xmlns:xccdf="http://checklists.nist.gov/xccdf/1.1" xmlns:f="urn:profile"
	xmlns:xxslt="java:org.prirolio.tools.ciscat.XXSLT" xmlns:cu="java:org.prirolio.tools.ciscat.util.CiscatUtilities"
	exclude-result-prefixes="xs f xxslt cu">
<xsl:param name="profile-id"/>
<xsl:variable name="chain" select="f:chain(//xccdf:Profile[@id = $profile-id])"/>

<xsl:function name="f:chain">
	<xsl:param name="p"/>
	<xsl:sequence select="if ($p/@extends) then (f:chain($p/../xccdf:Profile[@id = $p/@extends]), $p) else $p"/>
</xsl:function>

<xsl:function name="f:selected" as="xs:boolean">
	<xsl:param name="item"/>
	<xsl:sequence select="xs:boolean((reverse(for $p in $chain return $p/xccdf:select[@idref = $item/@id]/@selected), $item/@selected, 'true')[1])"/>
</xsl:function>

<xsl:function name="f:value">
	<xsl:param name="v"/>
	<xsl:variable name="selector" select="(for $p in $chain return $p/xccdf:refine-value[@idref = $v/@id]/@selector)[last()]"/>
	<xsl:sequence select="string(((for $p in $chain return $p/xccdf:set-value[@idref = $v/@id])[last()],
		$v/xccdf:value[@selector = $selector], $v/xccdf:value[not(@selector)], $v/xccdf:value)[1])"/>
</xsl:function>

<xsl:template match="@*|node()"><xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy></xsl:template>

<xsl:template match="xccdf:Rule|xccdf:Group">
	<xsl:copy>
		<xsl:apply-templates select="@*"/>
		<xsl:attribute name="selected" select="every $i in ancestor-or-self::*[self::xccdf:Group or self::xccdf:Rule] satisfies f:selected($i)"/>
		<xsl:apply-templates select="node()"/>
	</xsl:copy>
</xsl:template>

<xsl:template match="xccdf:TestResult"/>

<xsl:template match="xccdf:Benchmark">
	<xsl:copy>
		<xsl:apply-templates select="@*|node()"/>
		<TestResult id="{concat('testresult-', $profile-id)}" start-time="{current-dateTime()}" end-time="{current-dateTime()}">
			<title><xsl:value-of select="xccdf:title[1]"/></title>
			<profile idref="{$profile-id}"/>
			<target><xsl:value-of select="cu:getHostname(cu:getInstance())"/></target>
			<target-address><xsl:value-of select="xxslt:getSystemIP()"/></target-address>
			<xsl:for-each select="//xccdf:Value">
				<set-value idref="{@id}"><xsl:value-of select="f:value(.)"/></set-value>
			</xsl:for-each>
		</TestResult>
	</xsl:copy>
</xsl:template>
</xsl:stylesheet>
