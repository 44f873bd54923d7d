/*
 * Actions the image editor can run next: navigate, send, save, print or finish, with PDF and ZIP
 * variants.
 */
package com.zenvetec.mdscanlite;

enum EditImageAction {
	BACK,
	NEXT,
	PREV,
	SEND,
	SENDPDF,
	SENDZIP,
	SAVE,
	SAVEPDF,
	DONE,
	PRINT,
	PRINTPDF,
	;
}
