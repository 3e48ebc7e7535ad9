#!/usr/bin/env bash
# Unpacks what the dependency plugin copied into target/lib and target/test-aar. Each AAR goes to
# a folder of its name beside it (its manifest and res, for aapt); every class of the AARs and jars
# goes into target/classes, which becomes this module's one jar, but the test AARs' classes go to
# target/test-lib.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf lib/*/ test-aar/*/ test-lib
mkdir -p classes test-lib
for aar in lib/*.aar test-aar/*.aar; do
    d=${aar%.aar}
    unzip -qo "$aar" -d "$d"
    into=classes
    [[ $aar == test-aar/* ]] && into=test-lib
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$into"
    done
    # aapt 1 reads neither aapt2's shorthand <id name="x"/> nor the API 31 attribute lStar.
    if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    fi
done
for j in lib/*.jar; do
    unzip -qo "$j" -d classes
done
# The merged classes are no module.
rm -rf classes/module-info.class classes/META-INF/versions
