<?xml version="1.0" encoding="UTF-8"?>
<!-- Reply to an unknown sender who asked for a protected operation (a PermissionDeniedContext). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:template match="/*">
		<xsl:text>Access denied: </xsl:text><xsl:value-of select="subject"/>
		<xsl:text>&#10;The address </xsl:text><xsl:value-of select="fromAddress"/>
		<xsl:text> is not known here, and "</xsl:text><xsl:value-of select="subject"/>
		<xsl:text>" is open to known users only.&#10;</xsl:text>
	</xsl:template>
</xsl:stylesheet>
