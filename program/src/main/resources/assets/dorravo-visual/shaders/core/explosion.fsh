#version 330

#moj_import <minecraft:dynamictransforms.glsl>

in vec2 corner;
in float kind;
in float age;
in float yieldNorm;

out vec4 fragColor;

void main() {
    float r = length(corner);
    if (r >= 1.0) discard;
    float edge = 1.0 - smoothstep(0.35, 1.0, r);
    vec4 color;
    if (kind == 3.0) {
        // Smoke: grey puff that thins with age.
        color = vec4(vec3(0.22 + 0.1 * age), edge * 0.7 * (1.0 - age));
    } else if (kind == 4.0) {
        // Far flash: short bright pop.
        color = vec4(vec3(1.0, 0.9, 0.7), edge * (1.0 - age));
    } else {
        // Fireball: white-hot core cooling to orange, fading with age.
        vec3 hot = mix(vec3(1.0, 0.95, 0.8), vec3(1.0, 0.45, 0.1), clamp(r + age, 0.0, 1.0));
        color = vec4(hot, edge * (1.0 - age) * (0.7 + 0.3 * yieldNorm));
    }
    if (color.a <= 0.01) discard;
    fragColor = color * ColorModulator;
}
