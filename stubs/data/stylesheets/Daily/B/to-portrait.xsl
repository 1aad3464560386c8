<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/">
<html><head><meta name="viewport" content="width=device-width"/></head>
<body style="font-family:serif;margin:8px"><xsl:copy-of select="html/body/node()[not(self::h1) and not(@class='breakout')]"/></body></html>
</xsl:template>
</xsl:stylesheet>
