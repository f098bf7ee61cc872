<?xml version="1.0" encoding="UTF-8"?>
<!-- Reply to a known user who lacks the operation's permission (a PermissionDeniedContext). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:template match="/*">
		<xsl:text>Permission denied: </xsl:text><xsl:value-of select="subject"/>
		<xsl:text>&#10;You (</xsl:text><xsl:value-of select="fromAddress"/>
		<xsl:text>) may not use "</xsl:text><xsl:value-of select="subject"/>
		<xsl:text>" (missing permission: </xsl:text><xsl:value-of select="deniedPerm/name"/>
		<xsl:text>).&#10;</xsl:text>
	</xsl:template>
</xsl:stylesheet>
