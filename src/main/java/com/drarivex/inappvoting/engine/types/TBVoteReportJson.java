package com.drarivex.inappvoting.engine.types;

/**
 * Send-report response. Nothing reads its fields: a parsed reply only marks the report as sent.
 */
public class TBVoteReportJson {
}
