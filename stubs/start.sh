#!/usr/bin/env bash
# Stand-in for the maker's platform launcher: starts Equinox with the workbench on the folder the build
# made, target/runtime, from that folder, where Resources/HiTraining is found.
#   bash stubs/start.sh        the program, its board from stubs/board.txt (or $BOARD_DATA)
#   bash stubs/start.sh test   the tests inside the workbench; ends with "N passed, N failed"
# Extra JVM options, such as -Dddrtraining.serialData=true, go in $JAVA_OPTS.
set -u
stubs=$(cd "$(dirname "$0")" && pwd)
cd "$stubs/../target/runtime" || { echo "Build it first: mvn package"; exit 1; }
framework=$(echo "$PWD"/plugins/org.eclipse.osgi-*.jar)
launch=(java -Dboard.data="${BOARD_DATA:-$stubs/board.txt}" -Dorg.apache.logging.log4j.level=INFO ${JAVA_OPTS:-}
	-Dosgi.framework="file:$framework" -jar org.eclipse.equinox.launcher.jar -clean -consoleLog -nosplash)
if [ "${1:-}" != test ]; then
	exec "${launch[@]}" -configuration configuration
fi
rm -rf test-workspace Resources/HiTraining/test-*
timeout 1800 "${launch[@]}" -configuration test-configuration > test.log 2>&1
grep -a '^\[test\]' test.log
summary=$(grep -a -E '^[0-9]+ passed, [0-9]+ failed$' test.log | tail -n 1)
echo "${summary:-0 passed, 1 failed}"
[[ "$summary" =~ ^[0-9]+\ passed,\ 0\ failed$ ]]
