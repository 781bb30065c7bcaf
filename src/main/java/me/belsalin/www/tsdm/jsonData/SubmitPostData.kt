package me.belsalin.www.tsdm.jsonData

/**
 * The answer to a reply submit has the same status and message as StatusData.
 */
typealias SubmitPostData = StatusData
