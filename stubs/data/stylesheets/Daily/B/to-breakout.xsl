<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><body style="font-family:sans-serif"><xsl:copy-of select="//div[@class='breakout']"/></body></html>
</xsl:template>
</xsl:stylesheet>
