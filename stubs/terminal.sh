#!/bin/sh
# Stand-in for the card terminal's programs: one verb a call, run in the work folder with the
# variables the payment plug-in passes. Its response file holds CODE|AUTHORIZATION_CODE|MESSAGE;
# journal.txt holds KIND;AMOUNT TEXT;AUTHORIZATION_CODE;RECEIPT_NUMBER a transaction.
respond() {
	echo "$1|$2|$3" > "$RESPONSE_FILE_NAME"
}

case "$1" in
authorize)
	if [ "$IS_ONLINE" = false ]; then
		respond 0 "$AUTHORIZATION_CODE" "Approved offline"
	elif [ -n "$CARD_NUMBER" ]; then
		code=$(od -An -N4 -tu4 /dev/urandom | tr -dc 0-9 | cut -c1-"$AUTHORIZATION_CODE_MAX_LENGTH")
		respond 0 "$code" "Approved"
	else
		respond 5 "" "Declined: no card"
	fi ;;
parse)
	IFS='|' read -r code auth message < "$RESPONSE_FILE_NAME"
	printf 'RESPONSE_CODE=%s\nRESPONSE_MESSAGE=%s\nAUTHORIZATION_CODE=%s\n' "$code" "$message" "$auth" > "$RECORD_FILE_NAME" ;;
find)
	if [ -n "$AUTHORIZATION_CODE" ] && grep -q "^sale;[^;]*;$AUTHORIZATION_CODE;" journal.txt 2>/dev/null; then
		respond 0 "$AUTHORIZATION_CODE" "Found"
	else
		respond 7 "$AUTHORIZATION_CODE" "Transaction not found"
	fi ;;
commit)
	kind=sale
	[ "$PAYMENT_IS_RETURN" = true ] && kind=return
	echo "$kind;$PAYMENT_AMOUNT_TEXT;$AUTHORIZATION_CODE;$RECEIPT_NUMBER" >> journal.txt ;;
cancel)
	echo "cancel;;;$RECEIPT_NUMBER" >> journal.txt ;;
slip)
	kind=SALE
	[ "$PAYMENT_IS_RETURN" = true ] && kind=RETURN
	masked=$(printf '%s' "${CARD_NUMBER%????}" | sed 's/./*/g')${CARD_NUMBER#"${CARD_NUMBER%????}"}
	printf '%s\nAmount: %s\nCard: %s\nAuthorization: %s\n' "$kind" "$PAYMENT_AMOUNT_TEXT" "$masked" "$AUTHORIZATION_CODE" > "$2" ;;
eod)
	touch journal.txt
	awk -F';' -v pos="$POS_NUMBER" '
		$1 == "sale" { sales++; sold += $2 }
		$1 == "return" { returns++; returned += $2 }
		END {
			print "End of day, POS " pos
			printf "Sales: %d, %.2f\n", sales, sold
			printf "Returns: %d, %.2f\n", returns, returned
		}' journal.txt > "$REPORT_EOD_FILE_NAME"
	mv journal.txt "journal-$(date +%Y%m%d%H%M%S).txt" ;;
*)
	echo "terminal.sh: unknown verb $1" >&2
	exit 2 ;;
esac
