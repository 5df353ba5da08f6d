<?xml version="1.0" encoding="UTF-8"?>
<!-- Dashboard CSV of aggregated XML reports: a header row, then one row per report with its
     period, target, benchmark, profile, end time, score and rule result counts. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>

	<xsl:template match="/dashboard">
		<xsl:text>Period Start,Period End,Target,Address,Benchmark,Benchmark Title,Version,Profile,Profile Title,End Time,Score,Pass,Fail,Error,Unknown,Not Applicable,Not Checked&#10;</xsl:text>
		<xsl:for-each select="period/report">
			<xsl:variable name="report" select="."/>
			<xsl:value-of separator="," select="(for $v in (../@start, ../@end, @target, @address, @benchmark, @title, @version, @profile, @profile-title, @end-time, @score)
				return concat('&quot;', replace($v, '&quot;', '&quot;&quot;'), '&quot;'),
				for $c in ('pass', 'fail', 'error', 'unknown', 'notapplicable', 'notchecked') return string(count($report/rule[@result = $c])))"/>
			<xsl:text>&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
